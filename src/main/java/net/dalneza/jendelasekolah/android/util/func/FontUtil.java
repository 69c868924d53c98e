/*
 * Shortcut accessors returning the platform default typeface in bold, regular, italic, bold-italic
 * or any given style.
 */
package net.dalneza.jendelasekolah.android.util.func;

import android.graphics.Typeface;

public class FontUtil {
    public static Typeface B() { return Typeface.defaultFromStyle(Typeface.BOLD); }
    public static Typeface R() {
        return Typeface.defaultFromStyle(Typeface.NORMAL);
    }
    public static Typeface I() {
        return Typeface.defaultFromStyle(Typeface.ITALIC);
    }
    public static Typeface BI() {
        return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
    }

    public static Typeface toTypeface(int style) {
        return Typeface.defaultFromStyle(style);
    }
}
