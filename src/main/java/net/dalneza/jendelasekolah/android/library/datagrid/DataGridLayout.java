package net.dalneza.jendelasekolah.android.library.datagrid;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.util.func.ImageUtil;

/**
 * Column design of a data grid: header text, width, cell type and ColumnStyle per column. It
 * builds the header cells and one RowView per RecyclerView holder. No code defines columns yet,
 * so only what DataGridContainer and DataGridAdapter call is here.
 */
public class DataGridLayout {

    private static class Column {
        String Header;
        int Width;
        DataGridDataType Type;
        ColumnStyle Style;
    }

    private final List<Column> _columns = new ArrayList<>();

    /**
     * Replaces the header cells with one label per column, in the given colours.
     */
    void createHeader(LinearLayout lyHeader, String fontColor, String backgroundColor) {
        lyHeader.removeAllViews();
        lyHeader.setBackgroundColor(ImageUtil.tryParseColor(backgroundColor, Color.WHITE));

        for (Column c : _columns) {
            TextView tv = new TextView(lyHeader.getContext());
            tv.setLayoutParams(new LinearLayout.LayoutParams(c.Width, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setPadding(25, 15, 25, 15);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tv.setTextColor(ImageUtil.tryParseColor(fontColor, Color.BLACK));
            tv.setText(c.Header);
            lyHeader.addView(tv);
        }
    }

    /**
     * Leaves the header layout empty.
     */
    void setNoHeader(LinearLayout lyHeader) {
        lyHeader.removeAllViews();
    }

    /**
     * Builds a new row: per column a wrapper layout at the column width holding a TextView for
     * text or an ImageView for bitmaps.
     */
    RowView createLayout(ViewGroup parent) {
        RowView rv = new RowView();
        rv.Layout = new LinearLayout(parent.getContext());
        rv.Layout.setOrientation(LinearLayout.HORIZONTAL);
        rv.Layout.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for (Column c : _columns) {
            LinearLayout cell = new LinearLayout(parent.getContext());
            cell.setLayoutParams(new LinearLayout.LayoutParams(c.Width, ViewGroup.LayoutParams.WRAP_CONTENT));

            View view = c.Type == DataGridDataType.Bitmap
                    ? new ImageView(parent.getContext())
                    : new TextView(parent.getContext());
            view.setLayoutParams(new LinearLayout.LayoutParams(c.Width, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.addView(view);
            rv.Layout.addView(cell);

            rv.LsCellView.add(new CellView(cell, view, c.Width, false, c.Style));
        }
        return rv;
    }
}
