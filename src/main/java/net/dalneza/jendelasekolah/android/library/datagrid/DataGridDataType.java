/*
 * Lists the kinds of grid cell content, each with a numeric code. valueOf(int) maps 1 to Text and
 * any other number, including 0 or a negative, to Bitmap.
 */
package net.dalneza.jendelasekolah.android.library.datagrid;

public enum DataGridDataType {

    Text(1),
    Bitmap(2);

    private int _type;

    DataGridDataType(int type) {
        _type = type;
    }

    public int getValue() {
        return _type;
    }

    // any value other than 1 maps to Bitmap
    public static DataGridDataType valueOf(int type) {
        if (type != 1)
            return Bitmap;

        return Text;
    }
}
