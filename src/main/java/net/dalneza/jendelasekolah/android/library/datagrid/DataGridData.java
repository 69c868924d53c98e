/*
 * Holds one grid cell's value, its content type, optional caller tag, click listener and style.
 * The four constructors differ only in which of these they take. IsDefaultStyle is false exactly
 * in the two constructors that take a CellStyle, so a cell marked non-default carries the style
 * object it was given.
 */
package net.dalneza.jendelasekolah.android.library.datagrid;

class DataGridData {

    // properties

    public DataGridDataType Type;
    public Object Value;
    public Object Tag;
    public String BgColor;
    public Boolean IsDefaultStyle;

    public CellListener Listener;
    public CellStyle CellStyle;

    // constructors

    DataGridData(Object value, DataGridDataType type) {
        Value = value;
        Type = type;
        Tag = null;
        Listener = null;
        BgColor = "---";
        IsDefaultStyle = true;
        CellStyle = null;
    }

    DataGridData(Object value, DataGridDataType type, CellStyle cellStyle) {
        Value = value;
        Type = type;
        Tag = null;
        Listener = null;
        BgColor = "---";
        IsDefaultStyle = false;
        CellStyle = cellStyle;
    }

    /**
     * Carries a tag and a listener but no style, so the cell keeps the default styling.
     */
    DataGridData(Object value, DataGridDataType type, Object tag, CellListener listener) {
        Value = value;
        Type = type;
        Tag = tag;
        Listener = listener;
        BgColor = "---";
        IsDefaultStyle = true;
        CellStyle = null;
    }

    DataGridData(Object value, DataGridDataType type, CellStyle cellStyle, Object tag, CellListener listener) {
        Value = value;
        Type = type;
        Tag = tag;
        Listener = listener;
        BgColor = "---";
        IsDefaultStyle = false;
        CellStyle = cellStyle;
    }
}
