/*
 * Holds the look of a grid cell: colour strings, text size, typeface, gravity, and a DataType the
 * adapter reads to choose between text and image cells. The constructor sets black, 12 sp,
 * regular, left-aligned text on a transparent background. Each static factory returns an anonymous
 * subclass whose instance initializer runs after that constructor, so any field a factory leaves
 * out keeps the constructor's default.
 */
package net.dalneza.jendelasekolah.android.library.compactgrid;

import android.graphics.Typeface;
import android.view.Gravity;

import net.dalneza.jendelasekolah.android.util.func.FontUtil;

public class CompactGridCellStyle {
    /**
     * The adapter parses both colour strings with ImageUtil.tryParseColor, passing black as the
     * fallback for FgColor and white for BgColor.
     */
    public String FgColor;
    public String BgColor;
    public int TextSize;
    public Typeface TextStyle;
    public int TextAlign; //Gravity
    public boolean ImageAutoFit;
    public int Width;
    public int MarginStart;
    /**
     * In the adapter, 1 renders a table column as text and any other value renders it as an image.
     */
    public int DataType;

    public CompactGridCellStyle() {
        FgColor = "#000000"; //Black
        // The leading 00 is the alpha byte of #AARRGGBB, so this white is fully see-through.
        BgColor = "#00FFFFFF"; //Transparent
        TextSize = 12;
        TextStyle = FontUtil.R();
        TextAlign = Gravity.LEFT;
        ImageAutoFit = true;
        Width = 0;
        MarginStart = 0;

        DataType = 1;
    }

    public void setColor(String fgColor, String bgColor) {
        BgColor = bgColor;
        FgColor = fgColor;
    }

    public void setImageAutoFit(boolean autoFit) {
        ImageAutoFit = autoFit;
    }

    /**
     * Replaces every text field at once. textStyle is an int code that FontUtil.toTypeface turns
     * into a Typeface.
     */
    public void setStyle(int textSize, int textStyle, int textAlign, String fgColor, String bgColor) {
        BgColor = bgColor;
        FgColor = fgColor;
        TextSize = textSize;
        TextStyle = FontUtil.toTypeface(textStyle);
        TextAlign = textAlign;
    }

    /**
     * Builds a new style with a transparent background and black regular text, using the given
     * size and gravity.
     */
    public static CompactGridCellStyle setTextStyle(final int textSize, final int textAlign) {
        return new CompactGridCellStyle() {{
            BgColor = "#00FFFFFF"; //Transparent
            FgColor = "#000000";
            TextSize = textSize;
            TextStyle = FontUtil.R();
            TextAlign = textAlign;
        }};
    }

    /**
     * Only colours and size are set, so text stays regular and left-aligned, with DataType 1 from
     * the constructor.
     */
    public static CompactGridCellStyle defaultButtonStyle() {
        return new CompactGridCellStyle() {{
            BgColor = "#008000"; //Green
            FgColor = "#FFFFFF";
            TextSize = 9;
        }};
    }

    /**
     * Same as the button style except that the text is centred.
     */
    public static CompactGridCellStyle defaultImageViewStyle() {
        return new CompactGridCellStyle() {{
            BgColor = "#008000"; //Green
            FgColor = "#FFFFFF";
            TextSize = 9;
            TextAlign = Gravity.CENTER;
        }};
    }

    public static CompactGridCellStyle defaultTextStyle() {
        return new CompactGridCellStyle() {{
            BgColor = "#00FFFFFF"; //Transparent
            FgColor = "#000000";
            TextSize = 13;
            TextStyle = FontUtil.R();
            TextAlign = Gravity.LEFT;
        }};
    }

    /**
     * Same as defaultTextStyle() but with the size and gravity chosen by the caller.
     */
    public static CompactGridCellStyle defaultTextStyle(final int textSize, final int textAlign) {
        return new CompactGridCellStyle() {{
            BgColor = "#00FFFFFF"; //Transparent
            FgColor = "#000000";
            TextSize = textSize;
            TextStyle = FontUtil.R();
            TextAlign = textAlign;
        }};
    }

    /**
     * Bold, right-aligned 13 sp text in the colour the caller gives.
     */
    public static CompactGridCellStyle defaultCurrencyStyle(final String fgColor) {
        return new CompactGridCellStyle() {{
            BgColor = "#00FFFFFF"; //Transparent
            FgColor = fgColor;
            TextSize = 13;
            TextStyle = FontUtil.B();
            TextAlign = Gravity.RIGHT;
        }};
    }

    public static CompactGridCellStyle defaultCurrencyStyle() {
        return new CompactGridCellStyle() {{
            BgColor = "#00FFFFFF"; //Transparent
            FgColor = "#000000";
            TextSize = 13;
            TextStyle = FontUtil.B();
            TextAlign = Gravity.RIGHT;
        }};
    }

    public static CompactGridCellStyle defaultMainTextStyle() {
        return new CompactGridCellStyle() {{
            BgColor = "#00FFFFFF"; //Transparent
            FgColor = "#000000";
            TextSize = 14;
            TextStyle = FontUtil.B();
            TextAlign = Gravity.LEFT;
        }};
    }

    /**
     * Grey italic text, one size below the main text.
     */
    public static CompactGridCellStyle defaultSubTextStyle() {
        return new CompactGridCellStyle() {{
            BgColor = "#00FFFFFF"; //Transparent
            FgColor = "#666666";
            TextSize = 13;
            TextStyle = FontUtil.I();
            TextAlign = Gravity.LEFT;
        }};
    }

    /**
     * DataType 5 is not 1, so a table column given this style is drawn by the adapter as an image
     * cell.
     */
    public static CompactGridCellStyle defaultLinkLabelStyle() {
        return new CompactGridCellStyle() {{
            BgColor = "#00FFFFFF"; //Transparent
            FgColor = "#0000FF";
            TextSize = 12;
            DataType = 5;
        }};
    }

    public static CompactGridCellStyle defaultHeaderStyle() {
        return new CompactGridCellStyle() {{
            BgColor = "#4480ca";
            FgColor = "#FFFFFF";
            TextSize = 14;
            TextStyle = FontUtil.R();
            TextAlign = Gravity.CENTER;
        }};
    }

    public static CompactGridCellStyle defaultRowNumberStyle() {
        return new CompactGridCellStyle() {{
            BgColor = "#EDEDED";
            FgColor = "#000000";
            TextSize = 11;
            TextStyle = FontUtil.R();
            TextAlign = Gravity.CENTER;

            // Set explicitly even though it equals the constructor default.
            DataType = 1;
        }};
    }
}
