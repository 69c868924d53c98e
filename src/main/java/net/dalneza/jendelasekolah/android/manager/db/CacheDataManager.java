/*
 * Stores text or blob payloads in the opintentdata table under a caller-chosen identity and
 * returns a generated intentid, so a payload can be passed around by that short key and read back
 * later. The saveAdd overloads add a row on each call, while saveClear first deletes every row of
 * the identity and so leaves one. getString and getBlob read one column by identity plus intentid.
 * delete, clear and count work on those same keys, and clearAll empties the whole table. Every
 * method takes its connection from DbManager.getConnection on each call.
 */
package net.dalneza.jendelasekolah.android.manager.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import net.dalneza.jendelasekolah.android.util.func.StringUtil;

public class CacheDataManager {
    public static String saveAdd(String identity, byte[] data) {
        return saveAdd(identity, null, data);
    }

    public static String saveAdd(String identity, String data) {
        return saveAdd(identity, data, null);
    }

    /**
     * Returns the new intentid, which the caller must keep together with identity because
     * getString and getBlob need both. Several rows may share one identity, each with its own
     * intentid.
     */
    public static String saveAdd(String identity, String textdata, byte[] blobdata) {
        String intentid = StringUtil.randomAlfaNumeric(10);

        SQLiteDatabase db = DbManager.getConnection();
        String sql = "INSERT INTO opintentdata (identity, intentid, tdata, bdata) VALUES (?,?,?,?)";
        SQLiteStatement stmt = db.compileStatement(sql);

        stmt.bindString(1, identity);
        stmt.bindString(2, intentid);
        // A parameter left unbound is NULL in SQLite. So a text-only save leaves bdata NULL, a
        // blob-only save leaves tdata NULL, and passing both stores both.
        if (textdata != null)
            stmt.bindString(3, textdata);
        if (blobdata != null)
            stmt.bindBlob(4, blobdata);

        stmt.executeInsert();
        stmt.close();

        return intentid;
    }

    public static String saveClear(String identity, byte[] data) {
        return saveClear(identity, null, data);
    }

    public static String saveClear(String identity, String data) {
        return saveClear(identity, data, null);
    }

    /**
     * Because of the delete first, count(identity) is 1 after this call, and any intentid handed
     * out earlier for the identity no longer finds a row.
     */
    public static String saveClear(String identity, String textdata, byte[] blobdata) {
        String intentid = StringUtil.randomAlfaNumeric(10);

        SQLiteDatabase db = DbManager.getConnection();
        String sql = "DELETE FROM opintentdata WHERE identity = ?";
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, identity);
        stmt.executeUpdateDelete();
        stmt.close();

        sql = "INSERT INTO opintentdata (identity, intentid, tdata, bdata) VALUES (?,?,?,?)";
        stmt = db.compileStatement(sql);
        stmt.bindString(1, identity);
        stmt.bindString(2, intentid);
        if (textdata != null)
            stmt.bindString(3, textdata);
        if (blobdata != null)
            stmt.bindBlob(4, blobdata);
        stmt.executeInsert();
        stmt.close();

        return intentid;
    }

    public static String getString(String identity, String intentid) {
        String data = null;

        String sql = "SELECT tdata FROM opintentdata WHERE identity = ? AND intentid = ?";
        SQLiteDatabase db = DbManager.getConnection();
        // String.valueOf turns a null argument into the text "null", so a null key matches only
        // rows stored under that literal text instead of throwing.
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(identity), String.valueOf(intentid) });

        // With no matching row the result stays null. The same null comes back when the row exists
        // but its tdata was never set.
        if (c.moveToFirst()) {
            data = c.getString(0);
        }
        c.close();

        return data;
    }

    public static byte[] getBlob(String identity, String intentid) {
        byte[] data = null;

        String sql = "SELECT bdata FROM opintentdata WHERE identity = ? AND intentid = ?";
        SQLiteDatabase db = DbManager.getConnection();
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(identity), String.valueOf(intentid) });

        if (c.moveToFirst()) {
            data = c.getBlob(0);
        }
        c.close();

        return data;
    }

    public static void delete(String identity, String intentid) {
        String sql = "DELETE FROM opintentdata WHERE identity = ? AND intentid = ?";
        SQLiteDatabase db = DbManager.getConnection();
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, String.valueOf(identity));
        stmt.bindString(2, String.valueOf(intentid));
        stmt.executeUpdateDelete();
        stmt.close();
    }

    public static void delete(String identity) {
        String sql = "DELETE FROM opintentdata WHERE identity = ?";
        SQLiteDatabase db = DbManager.getConnection();
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, String.valueOf(identity));
        stmt.executeUpdateDelete();
        stmt.close();
    }

    public static int count(String identity) {
        int ret;

        String sql = "SELECT COUNT(*) FROM opintentdata WHERE identity = ?";
        SQLiteDatabase db = DbManager.getConnection();
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, String.valueOf(identity));
        // COUNT(*) comes back as a long and is narrowed to int here.
        ret = (int) stmt.simpleQueryForLong();
        stmt.close();

        return ret;
    }

    public static void clear(String identity) {
        String sql = "DELETE FROM opintentdata WHERE identity = ?";
        SQLiteDatabase db = DbManager.getConnection();
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindString(1, String.valueOf(identity));
        stmt.executeUpdateDelete();
        stmt.close();
    }

    public static void clearAll() {
        String sql = "DELETE FROM opintentdata";
        DbManager.execNonQuery(sql);
    }
}
