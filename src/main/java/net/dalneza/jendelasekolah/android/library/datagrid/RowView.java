package net.dalneza.jendelasekolah.android.library.datagrid;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One row built by DataGridLayout.createLayout: the row layout and its cells, left to right.
 */
public class RowView {
    public LinearLayout Layout;
    public List<CellView> LsCellView = new ArrayList<>();
}
