/*
 * Callback the grid invokes when a clickable cell is tapped, receiving that cell's row, column and
 * tag.
 */
package net.dalneza.jendelasekolah.android.library.datagrid;

public interface CellListener {
    void OnCellClick(CellTag cellTag);
}
