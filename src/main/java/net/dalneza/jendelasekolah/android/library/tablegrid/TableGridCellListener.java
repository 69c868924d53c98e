/*
 * Click callback for grid cells that receives the cell's tag string and an optional sender object.
 */
package net.dalneza.jendelasekolah.android.library.tablegrid;

public interface TableGridCellListener {
    void OnCellClick(String tag, Object sender);
}
