/*
 * Click callback: the item's tag, plus checkbox state or null.
 */
package net.dalneza.jendelasekolah.android.library.compactgrid;

public interface CompactGridCellListener {
    void OnCellClick(String tag, Object checkBoxStatus);
}
