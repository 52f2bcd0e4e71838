/*
 * TextView that applies a Roboto Condensed typeface named by the first RobotoTextView styleable
 * attribute in XML, or passed to setCustomFont. The one-argument constructor applies none.
 */
package fr.lorvazo.yams.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import fr.lorvazo.yams.R;

public class RobotoTextView extends TextView {

    public RobotoTextView(Context context) {
        super(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCustomFont(context, attrs);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RobotoTextView);
        String customFont = a.getString(0);
        // An empty attribute becomes "Regular" here; a missing one gives null, which the public
        // overload also maps to "Regular".
        setCustomFont(context, "".equals(customFont) ? "Regular" : customFont);
        a.recycle();
    }

    /**
     * Returns false only if an exception escapes; a font that RobotoFont.get fails to load comes
     * back as null instead.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        try {
            Typeface tf = RobotoFont.get(ctx, null == asset ? "Regular" : asset);
            setTypeface(tf);
        } catch (Exception e) {
            Log.e("Yatzy", "Could not get typeface: " + e.getMessage());
            return false;
        }

        return true;
    }

}
