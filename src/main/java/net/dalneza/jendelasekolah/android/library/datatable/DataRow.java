package net.dalneza.jendelasekolah.android.library.datatable;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a DataTable: strings in the order they were added.
 */
public class DataRow {
    private final List<String> _values = new ArrayList<>();

    public DataRow() {

    }

    public void addString(String value) {
        _values.add(value);
    }

    public String getString(int col) {
        return _values.get(col);
    }
}
