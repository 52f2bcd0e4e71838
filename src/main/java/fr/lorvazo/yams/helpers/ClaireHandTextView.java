/*
 * TextView that sets a ClaireHand typeface named by the first attribute of the RobotoTextView
 * styleable in XML, or by a later setCustomFont call. The one-argument constructor applies no
 * font.
 */
package fr.lorvazo.yams.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import fr.lorvazo.yams.R;

public class ClaireHandTextView extends TextView {

    public ClaireHandTextView(Context context) {
        super(context);
    }

    public ClaireHandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCustomFont(context, attrs);
    }

    public ClaireHandTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RobotoTextView);
        String customFont = a.getString(0);
        // An empty attribute becomes "Regular" here, while a missing one stays null and the public
        // overload maps it to "Regular".
        setCustomFont(context, "".equals(customFont) ? "Regular" : customFont);
        a.recycle();
    }

    /**
     * Returns false only when an exception escapes; a font that fails to load comes back from
     * ClaireHandFont.get as null instead.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        try {
            Typeface tf = ClaireHandFont.get(ctx, null == asset ? "Regular" : asset);
            setTypeface(tf);
        } catch (Exception e) {
            Log.e("Yatzy", "Could not get typeface: " + e.getMessage());
            return false;
        }

        return true;
    }

}
