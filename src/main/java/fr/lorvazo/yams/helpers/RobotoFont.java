/*
 * Loads Roboto Condensed typefaces from the app assets and caches each by its name suffix for the
 * life of the process.
 */
package fr.lorvazo.yams.helpers;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class RobotoFont {

    public static final String ROBOTO_FONT_ITALIC = "Italic";
    public static final String ROBOTO_FONT_BOLD = "Bold";
    /**
     * Each suffix is joined into fonts/RobotoCondensed-<name>.ttf, e.g. BoldItalic gives
     * fonts/RobotoCondensed-BoldItalic.ttf.
     */
    public static final String ROBOTO_FONT_BOLD_ITALIC = "BoldItalic";

    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface get(Context c,
                               String assetText) {
        Typeface tf = fontCache.get(assetText);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(c.getAssets(), "fonts/RobotoCondensed-"
                        + assetText + ".ttf");
            } catch (Exception e) {
                // A failed load returns null and is not cached, so later calls try again.
                return null;
            }
            fontCache.put(assetText, tf);
        }
        return tf;
    }

}
