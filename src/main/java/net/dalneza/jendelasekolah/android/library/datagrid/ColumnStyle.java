/*
 * Holds the appearance that the adapter uses for a column's cells when a cell carries no style of
 * its own. It has the same color, size, alignment and image-fit fields as CellStyle, with a
 * smaller default font size. Wrapper backgrounds are painted from BgColor unless
 * ColumnColorFromCell is set.
 */
package net.dalneza.jendelasekolah.android.library.datagrid;

import android.view.Gravity;

public class ColumnStyle {
    // properties

    public String FgColor;
    public String BgColor;
    public int FontSize;
    public String FontStyle;

    public int TextAlign;   // android.view.Gravity value

    public boolean ImageAutoFit;

    /**
     * When true, the adapter copies a bound text cell's style background into CellColor and paints
     * the column's wrapper layouts with it instead of BgColor.
     */
    public boolean ColumnColorFromCell;
    /**
     * The adapter writes this during binding and never sets it in the constructor, so it only
     * holds a value after a text cell in this column has been bound.
     */
    public String CellColor;

    // constructor

    public ColumnStyle() {
        FgColor = "#000000";
        BgColor = "#FFFFFF";
        FontSize = 12;
        FontStyle = "REGULER";
        TextAlign = Gravity.LEFT;
        ImageAutoFit = true;

        ColumnColorFromCell = false;
    }

    // methods

    public void setColor(String fgColor, String bgColor) {
        BgColor = bgColor;
        FgColor = fgColor;
    }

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
