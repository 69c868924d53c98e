/*
 * Holds display settings for one grid cell: colors as strings, text size, typeface, gravity, image
 * fitting, start margin and width. Width keeps two values: the raw Width and a screen-adjusted one
 * from AppRuntime.adjustScreenWidth. Only setWidth updates both. The static factories return
 * preset styles for buttons, bitmaps, link labels and text.
 */
package net.dalneza.jendelasekolah.android.library.listgrid;

import android.graphics.Typeface;
import android.view.Gravity;

import androidx.annotation.NonNull;

import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.util.func.FontUtil;

public class ListGridCellStyle
{
    public String FgColor = "#FF000000";
    public String BgColor = "#FFFFFFFF";
    public int TextSize = 12;
    /**
     * The default typeface comes from FontUtil.R(), evaluated for each new instance.
     */
    public Typeface TextStyle = FontUtil.R();
    public int TextAlign = Gravity.LEFT;
    public boolean ImageAutoFit = true;
    public int MarginStart = 0;
    public int Width = 0;

    /**
     * Adjusted width returned by getWidth; it stays 0 until setWidth is called, even if Width is
     * assigned directly.
     */
    private int _widthRel = 0;

    public void setWidth(int width)
    {
        Width = width;
        _widthRel = AppRuntime.adjustScreenWidth(width);
    }

    /**
     * Returns the adjusted width, not the Width field.
     */
    public int getWidth()
    {
        return _widthRel;
    }

    @NonNull
    @Override
    public ListGridCellStyle clone()
    {
        // Builds a new plain instance field by field rather than calling Object.clone, so a copy
        // of a preset from the factories below is no longer of its anonymous subclass.
        ListGridCellStyle listGridCellStyle = new ListGridCellStyle();
        listGridCellStyle.FgColor = this.FgColor;
        listGridCellStyle.BgColor = this.BgColor;
        listGridCellStyle.TextSize = this.TextSize;
        listGridCellStyle.TextStyle = this.TextStyle;
        listGridCellStyle.TextAlign = this.TextAlign;
        listGridCellStyle.ImageAutoFit = this.ImageAutoFit;
        listGridCellStyle.MarginStart = this.MarginStart;
        listGridCellStyle.Width = this.Width;
        // Recomputes the adjusted width from Width rather than copying it.
        listGridCellStyle.setWidth(this.Width);

        return listGridCellStyle;
    }

    public void setColor(String fgColor, String bgColor)
    {
        BgColor = bgColor;
        FgColor = fgColor;
    }

    public void setImageAutoFit(boolean imageAutoFit)
    {
        ImageAutoFit = imageAutoFit;
    }

    public void setTextStyle(int textSize, int typefaceStyle, int textAlign)
    {
        TextSize = textSize;
        TextStyle = FontUtil.toTypeface(typefaceStyle);
        TextAlign = textAlign;
    }

    public static ListGridCellStyle defaultButtonStyle()
    {
        // Each factory uses an anonymous subclass whose initializer overrides some defaults.
        // Fields not set there keep their declared values, for example Width 0.
        return new ListGridCellStyle()
        {{
            BgColor = "#008000";
            FgColor = "#FFFFFF";
            TextSize = 9;
        }};
    }

    public static ListGridCellStyle defaultBitmapStyle()
    {
        return new ListGridCellStyle()
        {{
            BgColor = "#008000";
            FgColor = "#FFFFFF";
            TextSize = 9;
            TextAlign = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        }};
    }

    public static ListGridCellStyle defaultLinkLabelStyle()
    {
        return new ListGridCellStyle()
        {{
            BgColor = "#FFFFFF";
            FgColor = "#0000FF";
            TextSize = 12;
        }};
    }

    public static ListGridCellStyle defaultTextStyle()
    {
        return new ListGridCellStyle()
        {{
            BgColor = "#FFFFFF";
            FgColor = "#000000";
            TextSize = 12;
            TextStyle = FontUtil.R();
            TextAlign = Gravity.LEFT;
        }};
    }

    /**
     * Sets all five text and color fields in one call; typefaceStyle is converted through
     * FontUtil.toTypeface, as in setTextStyle.
     */
    public void setStyle(int textSize,
                         int typefaceStyle,
                         int textAlign,
                         String fgColor,
                         String bgColor)
    {
        BgColor = bgColor;
        FgColor = fgColor;
        TextSize = textSize;
        TextStyle = FontUtil.toTypeface(typefaceStyle);
        TextAlign = textAlign;
    }
}
