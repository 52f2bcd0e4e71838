// Stand-in for Google Play services' SignInButton (sign-in service): a plain button in the sign-in colours.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
    public static final int COLOR_LIGHT = 1;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in");
    }

    /** COLOR_LIGHT: white with grey text. */
    public void setColorScheme(int colorScheme) {
        setBackgroundColor(Color.WHITE);
        setTextColor(0xFF757575);
    }
}
