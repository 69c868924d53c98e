/*
 * Wraps an Android Cursor so that columns are read by name instead of by index. Navigation and
 * count calls pass straight through to the cursor, and the caller must call close() when finished.
 */
package net.dalneza.jendelasekolah.android.util.func;

import android.database.Cursor;

public class DbCursorReader {
    private Cursor _cursor;

    public DbCursorReader(Cursor cursor) {
        _cursor = cursor;
    }

    public boolean moveToNext() {
        return _cursor.moveToNext();
    }

    public boolean moveToFirst() { return _cursor.moveToFirst(); }

    public int countRow() { return _cursor.getCount(); }

    public boolean moveToLast() { return _cursor.moveToLast(); }

    public boolean moveToPosition(int position) { return _cursor.moveToPosition(position); }

    /**
     * Only this getter checks for a missing column and returns "" in that case. The other getters
     * pass the getColumnIndex result, which is -1 for an unknown name, straight to the cursor.
     */
    public String getString(String columnName) {
        int i = _cursor.getColumnIndex(columnName);
        if (i < 0)
            return "";

        return _cursor.getString(i);
    }

    public short getShort(String columnName) {
        return _cursor.getShort(_cursor.getColumnIndex(columnName));
    }

    public int getInt(String columnName) {
        return _cursor.getInt(_cursor.getColumnIndex(columnName));
    }

    public long getLong(String columnName) {
        return _cursor.getLong(_cursor.getColumnIndex(columnName));
    }

    public float getFloat(String columnName) {
        return _cursor.getFloat(_cursor.getColumnIndex(columnName));
    }

    public double getDouble(String columnName) {
        return _cursor.getDouble(_cursor.getColumnIndex(columnName));
    }

    public byte[] getBlob(String columnName) {
        return _cursor.getBlob(_cursor.getColumnIndex(columnName));
    }

    public void close() {
        _cursor.close();
    }
}
