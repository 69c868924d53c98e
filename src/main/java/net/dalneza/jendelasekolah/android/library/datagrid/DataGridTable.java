package net.dalneza.jendelasekolah.android.library.datagrid;

import java.util.ArrayList;
import java.util.List;

/**
 * Cell data of a data grid, indexed by (row, column). No code fills a grid yet, so only the
 * getters that DataGridAdapter calls are here.
 */
public class DataGridTable {

    private final List<List<DataGridData>> _rows = new ArrayList<>();

    int size() {
        return _rows.size();
    }

    boolean isDefaultStyle(int row, int col) {
        return _rows.get(row).get(col).IsDefaultStyle;
    }

    /**
     * Never null: a cell without its own style gives a default CellStyle, since the adapter reads
     * BgColor for columns with ColumnColorFromCell.
     */
    CellStyle getStyle(int row, int col) {
        CellStyle style = _rows.get(row).get(col).CellStyle;
        return style != null ? style : new CellStyle();
    }

    Object getTag(int row, int col) {
        return _rows.get(row).get(col).Tag;
    }

    CellListener getListener(int row, int col) {
        return _rows.get(row).get(col).Listener;
    }

    Object getValue(int row, int col) {
        return _rows.get(row).get(col).Value;
    }
}
