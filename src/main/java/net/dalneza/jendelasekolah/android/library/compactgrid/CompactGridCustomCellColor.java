/*
 * Supplies a fill colour for each table cell from its row and column.
 */
package net.dalneza.jendelasekolah.android.library.compactgrid;

public abstract class CompactGridCustomCellColor {
    public abstract int cellColor(int row, int col);
}
