/*
 * Callback that receives a clicked cell's tag and a cell-specific value.
 */
package net.dalneza.jendelasekolah.android.library.listgrid;

public interface ListGridCellListener
{
    void OnCellClick(String tag, Object data);
}
