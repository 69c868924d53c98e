package net.dalneza.jendelasekolah.android.library.tablegrid;

/**
 * A rule that returns a background color int for a row and a view column.
 */
public abstract class TableGridCustomCellColor {
    public abstract int cellColor(int row, int col);
}
