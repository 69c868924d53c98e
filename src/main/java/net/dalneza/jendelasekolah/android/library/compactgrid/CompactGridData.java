/*
 * Holds everything the grid shows, as an ordered list of RowData that the caller builds and
 * CompactGridAdapter reads by position. Each row carries titles and a TableData of cells keyed by
 * (row, col). It also carries optional extras: a list of buttons, a list of bitmaps, one checkbox
 * and one link label, each with a tag and an optional CompactGridCellListener. newRowData only
 * creates an empty row; the row appears in the grid only after it is filled and passed to
 * addRowData.
 */
package net.dalneza.jendelasekolah.android.library.compactgrid;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CompactGridData {
    private final List<RowData> _lsRowData = new ArrayList<>();

    public RowData newRowData() { return new RowData(); }

    public void addRowData(RowData rowData) {
        _lsRowData.add(rowData);
    }

    public int sizeRowData() {
        return _lsRowData.size();
    }

    /**
     * Indices follow insertion order and must lie in 0 to sizeRowData() - 1.
     */
    public RowData getRowData(int index) { return _lsRowData.get(index); }

    //region Row Data
    public static class RowData {
        public String MainTitle;
        public String SubTitle;

        /**
         * Unlike the other parts, TableData is not final, so a whole table can be swapped in.
         */
        public TableData TableData;
        public final SubButtonList SubButtonList;
        public final CheckBoxData SubCheckBoxData;
        public final LinkLabelData SubLinkLabelData;
        public final SubBitmapList SubBitmapList;

        public RowData() {
            TableData = new TableData();

            SubButtonList = new SubButtonList();
            SubCheckBoxData = new CheckBoxData();
            SubLinkLabelData = new LinkLabelData();
            SubBitmapList = new SubBitmapList();
        }
    }

    public static class LinkLabelData {
        public String Text;
        public String Tag;

        public CompactGridCellListener Listener;
        /**
         * Stays false until setLinkLabel runs; the adapter binds the label only when it is true.
         */
        private Boolean _isSet = false;

        public void setLinkLabel(String text, String tag, CompactGridCellListener listener) {
            this.Text = text;
            this.Tag = tag;
            this.Listener = listener;
            this._isSet = true;
        }

        public Boolean IsSet() {
            return _isSet;
        }
    }

    public static class CheckBoxData {
        public String Text;
        public String Tag;

        public CompactGridCellListener Listener;
        /**
         * Stays false until setCheckBox runs; the adapter binds the checkbox only when it is true.
         */
        private Boolean _isSet = false;

        public void setCheckBox(String text, String tag, CompactGridCellListener listener) {
            this.Text = text;
            this.Tag = tag;
            this.Listener = listener;
            this._isSet = true;
        }

        public Boolean IsSet() {
            return _isSet;
        }
    }

    public static class SubBitmapList {
        private final ArrayList<BitmapData> _lsBitmap = new ArrayList<>();

        /**
         * The order of addition is the display order, matched by index to the holder's image
         * views.
         */
        public void addBitmap(Bitmap bitmap, String tag, CompactGridCellListener listener) {
            _lsBitmap.add(new BitmapData(bitmap, tag, listener));
        }

        public BitmapData getBitmapData(int index) {
            return _lsBitmap.get(index);
        }

        public int size() {
            return _lsBitmap.size();
        }
    }

    public static class BitmapData {
        public Bitmap Bitmap;
        public String Tag;

        public CompactGridCellListener Listener;

        public BitmapData(Bitmap bitmap, String tag, CompactGridCellListener listener) {
            this.Bitmap = bitmap;
            this.Tag = tag;

            this.Listener = listener;
        }
    }

    public static class SubButtonList {
        private final ArrayList<ButtonData> _lsButton = new ArrayList<>();

        /**
         * Buttons are shown in the order they are added, matched by index to the holder's buttons.
         */
        public void addButton(String text, String tag, CompactGridCellListener listener) {
            _lsButton.add(new ButtonData(text, tag, listener));
        }

        public ButtonData getButtonData(int index) {
            return _lsButton.get(index);
        }

        public int size() {
            return _lsButton.size();
        }
    }

    public static class ButtonData {
        public String Text;
        public String Tag;

        public CompactGridCellListener Listener;

        public ButtonData(String text, String tag, CompactGridCellListener listener) {
            this.Text = text;
            this.Tag = tag;
            this.Listener = listener;
        }
    }

    public static class TableCellValue {
        //[1] = Text; [2] = Bitmap
        public String Text;
        public CompactGridCellListener Listener;
        /**
         * The adapter chooses between text and image from the column style's DataType, not from
         * this field.
         */
        public int Type;
        public Bitmap Bitmap;

        public TableCellValue(Bitmap bitmap) {
            Text = "";
            Listener = null;
            Type = 2;
            Bitmap = bitmap;
        }
        public TableCellValue(Bitmap bitmap, CompactGridCellListener listener) {
            Text = "";
            Type = 2;
            Bitmap = bitmap;
            Listener = listener;
        }
        public TableCellValue(String text) {
            Bitmap = null;
            Listener = null;
            Type = 1;
            Text = text;
        }
        public TableCellValue(String text, CompactGridCellListener listener) {
            Bitmap = null;
            Type = 1;
            Text = text;
            Listener = listener;
        }
    }

    public static class TableData {
        /**
         * android.util.Pair compares by its two values, so a fresh Pair with the same row and
         * column finds the stored cell.
         */
        private final Hashtable<Pair<Integer, Integer>, TableCellValue> _hsTable = new Hashtable<>();
        /**
         * A value of -1 means no cell has been added, so the adapter's inclusive loops run zero
         * times.
         */
        private int _maxRow = -1;
        private int _maxCol = -1;

        /**
         * Adding at an existing (row, col) replaces that cell's value. The maxima only ever grow
         * until clear is called.
         */
        public void addData(int row, int col, String text) {
            if (_maxRow < row) _maxRow = row;
            if (_maxCol < col) _maxCol = col;

            _hsTable.put(new Pair<>(row, col), new TableCellValue(text));
        }

        public void addData(int row, int col, String text, CompactGridCellListener listener) {
            if (_maxRow < row) _maxRow = row;
            if (_maxCol < col) _maxCol = col;

            _hsTable.put(new Pair<>(row, col), new TableCellValue(text, listener));
        }

        public void addData(int row, int col, Bitmap bitmap) {
            if (_maxRow < row) _maxRow = row;
            if (_maxCol < col) _maxCol = col;

            _hsTable.put(new Pair<>(row, col), new TableCellValue(bitmap));
        }

        public void addData(int row, int col, Bitmap bitmap, CompactGridCellListener listener) {
            if (_maxRow < row) _maxRow = row;
            if (_maxCol < col) _maxCol = col;

            _hsTable.put(new Pair<>(row, col), new TableCellValue(bitmap, listener));
        }

        public TableCellValue getData(int row, int col) {
            // Returns null when no cell was added at that position.
            return _hsTable.get(new Pair<>(row, col));
        }

        public int maxRow() {
            return _maxRow;
        }

        public int maxCol() {
            return _maxCol;
        }

        public int size() {
            return _hsTable.size();
        }

        /**
         * Resets the maxima with the cells, so a cleared table renders no rows.
         */
        public void clear() {
            _hsTable.clear();
            _maxRow = -1;
            _maxCol = -1;
        }

        /**
         * Returns the keys in row-then-column order, using a selection sort. For example,
         * {(1,0),(0,2),(0,1)}: pass 0 finds (0,1) as the smallest and swaps it with (1,0), giving
         * (0,1),(0,2),(1,0); pass 1 finds nothing smaller.
         */
        public List<Pair<Integer, Integer>> getKeySet() {
            List<Pair<Integer, Integer>> sortedTableKeys = new ArrayList<>(_hsTable.keySet());
            int size = sortedTableKeys.size();
            for (int i = 0; i < size - 1; i++) {
                int m = i;
                Pair<Integer, Integer> key1 = sortedTableKeys.get(m);
                // ret keeps a copy of the key at slot i, so it can be moved to slot m when the two
                // are swapped.
                Pair<Integer, Integer> ret = new Pair<>(key1.first, key1.second);
                for (int j = m + 1; j < size; j++) {
                    Pair<Integer, Integer> key2 = sortedTableKeys.get(j);
                    // && binds tighter than ||, so this reads: an earlier row wins, or the same
                    // row with a smaller column.
                    if (key1.first > key2.first || key1.first.equals(key2.first) && key1.second > key2.second) {
                        m = j;
                        key1 = key2;
                    }
                }
                if (m != i) {
                    sortedTableKeys.set(i, new Pair<>(key1.first, key1.second));
                    sortedTableKeys.set(m, ret);
                }
            }
            return sortedTableKeys;
        }
    }
    //endregion
}
