/*
 * Holds the data for a table grid as an ordered list of rows, and each row is an ordered list of
 * cell values. A caller gets a row from newRowData, fills it with add calls, then attaches it with
 * addRowData. Rows are read back by index through getRowData and sizeRowData. Each cell is a
 * RowDataValue whose Type code marks its kind: 1 text, 2 bitmap, 3 button, 4 check box, 5 link
 * label. These are the same codes that ColumnStyleList writes into TableGridCellStyle.DataType.
 * Text cells can carry extra sub-text lines, and each row also owns its own button and bitmap
 * lists.
 */
package net.dalneza.jendelasekolah.android.library.tablegrid;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class TableGridData {

    /**
     * Ordered list of ButtonData. Entries keep insertion order and are read back by index;
     * ArrayList.get throws for any index outside 0..size()-1.
     */
    public static class SubButtonList{
        private final ArrayList<ButtonData> _lsButton = new ArrayList<>();

        public SubButtonList(){

        }

        public void addButton(String buttonText, String cellValue, TableGridCellListener tableGridCellListener){
            _lsButton.add(new ButtonData(buttonText, cellValue, tableGridCellListener));
        }

        public ButtonData getButtonData(int index){
            return _lsButton.get(index);
        }

        public int size(){
            return _lsButton.size();
        }
    }

    /**
     * Bitmap counterpart of SubButtonList. Each addBitmap appends one BitmapData in call order,
     * and getBitmapData reads it back by that position.
     */
    public static class SubBitmapList{
        private final ArrayList<BitmapData> _lsBitmap = new ArrayList<>();

        public SubBitmapList(){

        }

        public void addBitmap(Bitmap bitmap, String cellValue, TableGridCellListener tableGridCellListener){
            _lsBitmap.add(new BitmapData(bitmap, cellValue, tableGridCellListener));
        }

        public BitmapData getBitmapData(int index){
            return _lsBitmap.get(index);
        }

        public int size(){
            return _lsBitmap.size();
        }
    }

    /**
     * Plain holder whose fields are public and set once by the constructor; Tag keeps the cell
     * value passed alongside the bitmap and listener.
     */
    public static class BitmapData{
        public Bitmap Bitmap;
        public String Tag;
        public TableGridCellListener Listener;

        public BitmapData(Bitmap imgViewBitmap, String cellValue, TableGridCellListener tableGridCellListener){
            this.Bitmap = imgViewBitmap;
            this.Tag = cellValue;
            this.Listener = tableGridCellListener;
        }
    }

    /**
     * Same shape as BitmapData, with the button caption in Text instead of an image.
     */
    public static class ButtonData{
        public String Text;
        public String Tag;
        public TableGridCellListener Listener;

        public ButtonData(String buttonText, String cellValue, TableGridCellListener tableGridCellListener){
            this.Text = buttonText;
            this.Tag = cellValue;
            this.Listener = tableGridCellListener;
        }
    }

    /**
     * Rows in the order addRowData received them. There is no duplicate check, so adding the same
     * RowData twice makes it appear twice.
     */
    private final List<RowData> _lsRowData = new ArrayList<>();

    public TableGridData(){

    }

    /**
     * Only creates the row; it does not become part of this grid until it is passed to addRowData.
     */
    public RowData newRowData(){
        return new RowData();
    }

    public void addRowData(RowData tableGridDataRowData){
        _lsRowData.add(tableGridDataRowData);
    }

    public RowData getRowData(int index){
        return _lsRowData.get(index);
    }

    public int sizeRowData(){
        return _lsRowData.size();
    }

    /**
     * One table row: an ordered list of cells plus its own button and bitmap lists, which are
     * created with the row and never replaced.
     */
    public static class RowData{
        /**
         * Cells in the order the add methods were called; that position is the index used by get
         * and by addSubText.
         */
        private final List<RowDataValue> _lsRowValue = new ArrayList<>();

        public final SubButtonList SubButtonList;
        public final SubBitmapList SubBitmapList;

        public RowData(){
            SubButtonList = new SubButtonList();
            SubBitmapList = new SubBitmapList();
        }

        /**
         * Each add method appends an anonymous RowDataValue subclass whose instance initializer
         * sets the fields. Here only Type 1 and Text are set, so IsHavingStyle stays false and
         * CellStyle, Tag and Listener stay null.
         */
        public void addText(final String text){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 1; this.Text = text; }
            });
        }

        /**
         * parentRowNo is the index of an existing cell in this row, not a row number: after
         * addText("A") and addText("B"), addSubText(1, "x") attaches to "B". The sub-text lists
         * are created on first use, and an index with no cell throws from ArrayList.get.
         */
        public void addSubText(int parentRowNo, final String subText)
        {
            RowDataValue row = _lsRowValue.get(parentRowNo);

            if(!row.IsHavingSubText)
            {
                row.IsHavingSubText = true;
                row.LsSubText = new ArrayList<>();

                row.LsSubTextStyle = new ArrayList<>();
            }

            row.LsSubText.add(subText);
            // A default style is stored for every sub-text so that LsSubTextStyle stays the same
            // length as LsSubText and index i in one matches index i in the other.
            row.LsSubTextStyle.add(TableGridCellStyle.defaultSubTextStyle());
        }

        /**
         * The styled variant also sets IsHavingStyle true, which marks CellStyle as set for this
         * cell.
         */
        public void addText(final String text, final TableGridCellStyle cellStyle){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 1; this.Text = text; this.IsHavingStyle = true; this.CellStyle = cellStyle; }
            });
        }

        /**
         * Same as the two-argument form but stores the given style, as passed, at the matching
         * index.
         */
        public void addSubText(int parentRowNo, final String subText, final TableGridCellStyle cellStyle)
        {
            RowDataValue row = _lsRowValue.get(parentRowNo);

            if(!row.IsHavingSubText)
            {
                row.IsHavingSubText = true;
                row.LsSubText = new ArrayList<>();

                row.LsSubTextStyle = new ArrayList<>();
            }

            row.LsSubText.add(subText);
            row.LsSubTextStyle.add(cellStyle);
        }

        /**
         * Stores Tag and Listener with the text; no style is set, so IsHavingStyle stays false.
         */
        public void addText(final String text, final String tag, final TableGridCellListener tableGridCellListener){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 1; this.Text = text; this.Tag = tag; this.Listener = tableGridCellListener; }
            });
        }

        public void addText(final String text, final String tag, final TableGridCellStyle cellStyle, final TableGridCellListener tableGridCellListener){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 1; this.Text = text; this.Tag = tag; this.Listener = tableGridCellListener; this.IsHavingStyle = true; this.CellStyle = cellStyle; }
            });
        }

        /**
         * Type 2 cells keep the image in Bitmap and leave Text null.
         */
        public void addBitmap(final Bitmap bitmap){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 2; this.Bitmap = bitmap; }
            });
        }

        public void addBitmap(final Bitmap bitmap, final TableGridCellStyle cellStyle){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 2; this.Bitmap = bitmap; this.IsHavingStyle = true; this.CellStyle = cellStyle;  }
            });
        }

        public void addBitmap(final Bitmap bitmap, final String tag, final TableGridCellListener tableGridCellListener){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 2; this.Tag = tag; this.Bitmap = bitmap; this.Listener = tableGridCellListener; }
            });
        }

        public void addBitmap(final Bitmap bitmap, final String tag, TableGridCellStyle cellStyle, final TableGridCellListener tableGridCellListener){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 2; this.Tag = tag; this.Bitmap = bitmap; this.Listener = tableGridCellListener; this.IsHavingStyle = true; this.CellStyle = cellStyle; }
            });
        }

        /**
         * Type 3 button cell; Text holds the button caption.
         */
        public void addButton(final String text, final String tag, final TableGridCellListener tableGridCellListener){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 3; this.Text = text; this.Tag = tag; this.Listener = tableGridCellListener; }
            });
        }

        public void addButton(final String text, final String tag, TableGridCellStyle cellStyle, final TableGridCellListener tableGridCellListener){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 3; this.Text = text; this.Tag = tag; this.Listener = tableGridCellListener; this.IsHavingStyle = true; this.CellStyle = cellStyle; }
            });
        }

        /**
         * Type 4 check box cell; Text holds its label.
         */
        public void addCheckBox(final String text, final String tag, final TableGridCellListener tableGridCellListener){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 4; this.Text = text; this.Tag = tag; this.Listener = tableGridCellListener; }
            });
        }

        public void addCheckBox(final String text, final String tag, TableGridCellStyle cellStyle, final TableGridCellListener tableGridCellListener){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 4; this.Text = text; this.Tag = tag; this.Listener = tableGridCellListener; this.IsHavingStyle = true; this.CellStyle = cellStyle; }
            });
        }

        /**
         * Type 5 link label cell, carrying text, tag and listener like the button form.
         */
        public void addLinkLabel(final String text, final String tag, final TableGridCellListener tableGridCellListener){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 5; this.Text = text; this.Tag = tag; this.Listener = tableGridCellListener; }
            });
        }

        public void addLinkLabel(final String text, final String tag, TableGridCellStyle cellStyle, final TableGridCellListener tableGridCellListener){
            _lsRowValue.add(new RowDataValue(){
                { this.Type = 5; this.Text = text; this.Tag = tag; this.Listener = tableGridCellListener; this.IsHavingStyle = true; this.CellStyle = cellStyle; }
            });
        }

        public int size(){
            return _lsRowValue.size();
        }

        public RowDataValue get(int index){
            return _lsRowValue.get(index);
        }
    }

    /**
     * One cell. Which fields matter depends on Type, and the rest stay at their defaults.
     * IsHavingStyle and IsHavingSubText are boxed Booleans that start false.
     */
    public static class RowDataValue{
        public int Type;
        public String Text;
        public Bitmap Bitmap;
        public String Tag;
        public TableGridCellStyle CellStyle;
        public Boolean IsHavingStyle = false;
        public Boolean IsHavingSubText = false;
        public TableGridCellListener Listener;

        /**
         * Both lists stay null until the first addSubText on this cell, so check IsHavingSubText
         * before reading them.
         */
        public List<String> LsSubText;
        public List<TableGridCellStyle> LsSubTextStyle;
    }
}
