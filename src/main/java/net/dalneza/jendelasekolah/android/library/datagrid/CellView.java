/*
 * Holds one column's cell in a row view: the wrapping layout, and the content view whose type
 * decides how the adapter binds it. It also holds the pixel width used to measure text, and the
 * column style, which is applied unless DefaultStyle is true.
 */
package net.dalneza.jendelasekolah.android.library.datagrid;

import android.view.View;
import android.widget.LinearLayout;

public class CellView {
    public LinearLayout Layout;
    public View View;
    public int Width;
    public boolean DefaultStyle;
    public ColumnStyle ColumnStyle;

    CellView(LinearLayout layout, View view, int width, boolean defaultStyle, ColumnStyle columnStyle) {
        Layout = layout;
        View = view;
        Width = width;
        DefaultStyle = defaultStyle;
        ColumnStyle = columnStyle;
    }
}
