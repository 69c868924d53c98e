/*
 * Holds one cell's look in the data grid. Colors are strings that the adapter parses with fallback
 * colors, FontSize is in sp, and TextAlign is a Gravity value. The constructor sets defaults, and
 * each setter overwrites one group of fields. When a cell's style is not default, it takes
 * precedence over its column's style.
 */
package net.dalneza.jendelasekolah.android.library.datagrid;

import android.view.Gravity;

public class CellStyle {
    // properties

    public String FgColor;
    public String BgColor;
    public int FontSize;
    public String FontStyle;

    public int TextAlign;   // android.view.Gravity value

    /**
     * In the adapter, true scales image cells with FIT_START and false scales them with CENTER.
     */
    public boolean ImageAutoFit;

    // constructor

    public CellStyle() {
        FgColor = "#000000";
        BgColor = "#FFFFFF";
        FontSize = 14;
        FontStyle = "REGULER";
        TextAlign = Gravity.LEFT;
        ImageAutoFit = true;
    }

    // methods

    public void setColor(String fgColor, String bgColor) {
        BgColor = bgColor;
        FgColor = fgColor;
    }

    public void setImageAutoFit(boolean imageAutoFit) {
        ImageAutoFit = imageAutoFit;
    }

    /**
     * The adapter applies FontSize and TextAlign to plain text cells only; buttons take just the
     * colors.
     */
    public void setTextStyle(int fontSize, String fontStyle, int textAlign) {
        FontSize = fontSize;
        FontStyle = fontStyle;
        TextAlign = textAlign;
    }

    public void setStyle(int fontSize, String fontStyle, int textAlign,
                         String fgColor, String bgColor) {
        BgColor = bgColor;
        FgColor = fgColor;
        FontSize = fontSize;
        FontStyle = fontStyle;
        TextAlign = textAlign;
    }
}
