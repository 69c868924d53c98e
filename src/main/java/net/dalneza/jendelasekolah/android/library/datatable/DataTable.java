package net.dalneza.jendelasekolah.android.library.datatable;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered rows of strings. getString gives the stored value unchanged (null stays null) and throws
 * IndexOutOfBoundsException outside the rows and columns added.
 */
public class DataTable {
    private final List<DataRow> _rows = new ArrayList<>();

    public DataTable() {

    }

    public void add(DataRow row) {
        _rows.add(row);
    }

    public int rowCount() {
        return _rows.size();
    }

    public String getString(int row, int col) {
        return _rows.get(row).getString(col);
    }
}
