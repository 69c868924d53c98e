/*
 * Stores and counts generic records in the opgenerallog SQLite table, keyed by user id, category,
 * subcategory and data id. saveLog inserts one row with a JSON payload. countLog returns how many
 * rows match all four keys, which lets a caller check whether an entry was already saved. Both
 * close their statement through try-with-resources and report errors through ErrorHandler.Log
 * instead of throwing.
 */
package net.dalneza.jendelasekolah.android.util.tools;

import android.database.sqlite.SQLiteStatement;

import net.dalneza.jendelasekolah.android.manager.db.DbManager;

public class GeneralLog
{

    public static void saveLog(String dalnezaId, String kategori, String subKategori, String idData, String json)
    {
        try (SQLiteStatement update =
                     DbManager.getConnection().compileStatement("INSERT INTO opgenerallog (jibasid, kategori, subkategori, iddata, data) VALUES (?, ?, ?, ?, ?)"))
        {

            update.bindString(1, dalnezaId);
            update.bindString(2, kategori);
            update.bindString(3, subKategori);
            update.bindString(4, idData);
            update.bindString(5, json);
            // Duplicates are not checked, so repeated calls with the same keys add repeated rows.
            update.executeInsert();
        }
        catch (Exception e)
        {
            ErrorHandler.Log("GeneralLog.saveLog", e.getMessage(), e);
        }
    }

    public static long countLog(String dalnezaId, String kategori, String subKategori, String idData)
    {
        try (SQLiteStatement scalar =
                     DbManager.getConnection().compileStatement("SELECT COUNT(*) FROM opgenerallog WHERE jibasid=? AND kategori=? AND subkategori=? AND iddata=?"))
        {

            scalar.bindString(1, dalnezaId);
            scalar.bindString(2, kategori);
            scalar.bindString(3, subKategori);
            scalar.bindString(4, idData);

            long count = scalar.simpleQueryForLong();
            return count;
        }
        catch (Exception e)
        {
            ErrorHandler.Log("GeneralLog.countLog", e.getMessage(), e);
        }

        // A failed query, including a null argument that bindString rejects, is reported as 0, the
        // same result as no match.
        return 0;
    }

}
