/*
 * Holds the display settings for one grid cell, header or sub text, which the adapter and
 * container read through its public fields. The field initializers give black text on a
 * transparent background at size 12. The static presets use double-brace initialization: each
 * returns an anonymous subclass whose instance initializer runs after the field initializers, so
 * the values set there replace the defaults. The setters only assign fields, except setWidth,
 * which stores a value adjusted by AppRuntime.
 */
package net.dalneza.jendelasekolah.android.library.tablegrid;

import android.graphics.Typeface;
import android.view.Gravity;

import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.util.func.FontUtil;

public class TableGridCellStyle {
    /**
     * A Gravity constant, handed to TextView.setGravity.
     */
    public int TextAlign = Gravity.LEFT;
    public int DataType = 1; // 1 = text, 2 = bitmap, 3 = button, 4 = check box, 5 = link label
    public String FgColor = "#000000";
    /**
     * "#00FFFFFF" has alpha 00, so the default background is fully transparent.
     */
    public String BgColor = "#00FFFFFF";
    /**
     * This is passed to TextView.setTextSize, so it counts in sp.
     */
    public int TextSize = 12;
    public boolean TextUnderline = false;
    public Typeface TextStyle = FontUtil.R();
    public boolean ImageAutoFit = true;
    public int MarginStart = 0;

    /**
     * Holds the width after AppRuntime.adjustScreenWidth, not the raw value given to setWidth, and
     * stays 0 until setWidth is called.
     */
    private int _widthRel = 0;
    public void setWidth(int rel) {
        _widthRel = AppRuntime.adjustScreenWidth(rel);
    }

    /**
     * Returns the adjusted width, so setWidth(x) followed by getWidth() need not give back x.
     */
    public int getWidth() { return _widthRel; }
    /**
     * The argument order is foreground first, then background.
     */
    public void setColor(String fgColor, String bgColor) {
        BgColor = bgColor;
        FgColor = fgColor;
    }
    public void setImageAutoFit(boolean autoFit) {
        ImageAutoFit = autoFit;
    }
    /**
     * Stores the Typeface that FontUtil.toTypeface returns for the int code, not the code itself.
     */
    public void setTextStyle(int textSize, int typeFace, int align) {
        TextSize = textSize;
        TextStyle = FontUtil.toTypeface(typeFace);
        TextAlign = align;
    }

    public int NSubText = 0; // For Main view is having sub text

    /**
     * Does the work of setTextStyle and setColor in one call, with the colors last.
     */
    public void setStyle(int textSize, int typeFace, int align, String fgColor, String bgColor) {
        BgColor = bgColor;
        FgColor = fgColor;
        TextSize = textSize;
        TextStyle = FontUtil.toTypeface(typeFace);
        TextAlign = align;
    }

    /**
     * Each preset call builds a new instance, so a caller can change the result without affecting
     * other cells.
     */
    public static TableGridCellStyle defaultButtonStyle() {
        return new TableGridCellStyle() {{
            BgColor = "#4480ca";
            FgColor = "#FFFFFF";
            TextSize = 10;
            DataType = 3;
        }};
    }

    public static TableGridCellStyle defaultImageViewStyle() {
        return new TableGridCellStyle() {{
            BgColor = "#4480ca";
            FgColor = "#FFFFFF";
            TextSize = 10;
            DataType = 2;
        }};
    }

    public static TableGridCellStyle defaultCheckBoxStyle() {
        return new TableGridCellStyle() {{
            BgColor = "#00FFFFFF";
            FgColor = "#000000";
            TextSize = 13;
            DataType = 4;
        }};
    }

    public static TableGridCellStyle defaultLinkLabelStyle() {
        return new TableGridCellStyle() {{
            BgColor = "#00FFFFFF";
            FgColor = "#0000FF";
            TextSize = 12;
            DataType = 5;
        }};
    }

    /**
     * Despite the set prefix, this is a static factory: it returns a new link-label style and
     * changes no existing object.
     */
    public static TableGridCellStyle setLinkLabelStyle(int textSize, int align) {
        return new TableGridCellStyle() {{
            BgColor = "#00FFFFFF";
            FgColor = "#0000FF";
            TextSize = textSize;
            TextAlign = align;
            DataType = 5;
        }};
    }

    public static TableGridCellStyle defaultTextStyle() {
        return new TableGridCellStyle() {{
            BgColor = "#00FFFFFF";
            FgColor = "#000000";
            TextSize = 13;
            TextStyle = FontUtil.R();
            TextAlign = Gravity.LEFT;
            DataType = 1;
        }};
    }

    public static TableGridCellStyle defaultSubTextStyle() {
        return new TableGridCellStyle() {{
            BgColor = "#00FFFFFF";
            FgColor = "#000000";
            TextSize = 12;
            TextStyle = FontUtil.I();
            TextAlign = Gravity.LEFT;
            DataType = 1;
        }};
    }

    /**
     * A static factory like setLinkLabelStyle that gives a text style with the caller's size and
     * alignment and TextStyle from FontUtil.R().
     */
    public static TableGridCellStyle setTextStyle(int textSize, int align) {
        return new TableGridCellStyle() {{
            BgColor = "#00FFFFFF";
            FgColor = "#000000";
            TextSize = textSize;
            TextStyle = FontUtil.R();
            TextAlign = align;
            DataType = 1;
        }};
    }

    public static TableGridCellStyle defaultTextStyle(int align) {
        return new TableGridCellStyle() {{
            BgColor = "#00FFFFFF";
            FgColor = "#000000";
            TextSize = 13;
            TextStyle = FontUtil.R();
            TextAlign = align;
            DataType = 1;
        }};
    }

    /**
     * DataType is not set here, so it keeps the default 1; what sets this preset apart is
     * TextStyle from FontUtil.B() and right alignment.
     */
    public static TableGridCellStyle defaultCurrencyStyle() {
        return new TableGridCellStyle() {{
            BgColor = "#00FFFFFF";
            FgColor = "#000000";
            TextSize = 13;
            TextStyle = FontUtil.B();
            TextAlign = Gravity.RIGHT;
        }};
    }

    /**
     * fgColor is final so that the anonymous subclass's initializer can read it.
     */
    public static TableGridCellStyle defaultCurrencyStyle(final String fgColor) {
        return new TableGridCellStyle() {{
            BgColor = "#00FFFFFF";
            FgColor = fgColor;
            TextSize = 13;
            TextStyle = FontUtil.B();
            TextAlign = Gravity.RIGHT;
        }};
    }

    public static TableGridCellStyle defaultRowNumberStyle() {
        return new TableGridCellStyle() {{
            BgColor = "#EEEEEE";
            FgColor = "#000000";
            TextSize = 13;
            TextStyle = FontUtil.R();
            TextAlign = Gravity.CENTER;
            DataType = 1;
        }};
    }

    /**
     * These are eight-digit colors: "#FFFFFFFF" is opaque white and "#FF000000" is opaque black.
     */
    public static TableGridCellStyle defaultBitmapStyle() {
        return new TableGridCellStyle() {{
            BgColor = "#FFFFFFFF";
            FgColor = "#FF000000";
            TextSize = 13;
            TextStyle = FontUtil.R();
            TextAlign = Gravity.LEFT;
            DataType = 2;
        }};
    }

    /**
     * Like the currency presets, this keeps DataType at its default of 1.
     */
    public static TableGridCellStyle defaultHeaderStyle() {
        return new TableGridCellStyle() {{
            BgColor = "#4480ca";
            FgColor = "#FFFFFF";
            TextSize = 14;
            TextStyle = FontUtil.R();
            TextAlign = Gravity.LEFT;
        }};
    }

}
