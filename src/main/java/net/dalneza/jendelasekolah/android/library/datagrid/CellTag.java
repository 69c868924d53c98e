/*
 * Carries a clicked cell's row position, column index and caller data; the adapter stores one as
 * the view tag of each clickable cell.
 */
package net.dalneza.jendelasekolah.android.library.datagrid;

public class CellTag {
    public int Row;
    public int Col;
    public Object Tag;

    public CellTag(int row, int col, Object tag) {
        Row = row;
        Col = col;
        Tag = tag;
    }
}
