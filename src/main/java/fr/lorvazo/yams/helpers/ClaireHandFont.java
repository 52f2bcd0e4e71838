/*
 * Loads ClaireHand typefaces from the app assets and caches each by name for the life of the
 * process, e.g. "Regular" maps to fonts/ClaireHandRegular.otf.
 */
package fr.lorvazo.yams.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class ClaireHandFont {

    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface get(Context c,
                               String assetText) {
        Typeface tf = fontCache.get(assetText);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(c.getAssets(), "fonts/ClaireHand"
                        + assetText + ".otf");
            } catch (Exception e) {
                // A failed load returns null and is not cached, so the next call tries again.
                return null;
            }
            fontCache.put(assetText, tf);
        }
        return tf;
    }

}
