// Stand-in for Google Play services' SignInButton (sign-in service): a plain button in the sign-in colours.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
    public static final int COLOR_DARK = 0;
    public static final int COLOR_LIGHT = 1;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Sign in");
        }
        setColorScheme(COLOR_DARK);
    }

    /** COLOR_LIGHT: white with grey text; any other: blue with white text. */
    public void setColorScheme(int colorScheme) {
        boolean light = colorScheme == COLOR_LIGHT;
        setBackgroundColor(light ? Color.WHITE : 0xFF4285F4);
        setTextColor(light ? 0xFF757575 : Color.WHITE);
    }
}
