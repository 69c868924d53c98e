/*
 * Holds a license level, an access level and a map of service codes, each with a description,
 * parsed from JSON strings, and caches the raw strings per account in the SQLite table
 * opuseraccess. LoadJsonCurrentRight splits a three-item list into service, license and access
 * strings, parses them into AppRuntime.UserRight and saves them under the session's DalnezaId.
 * LoadFromCache reads those strings back and runs the same three parsers. Reset restores the
 * not-connected defaults, and the parse and cache methods log their own exceptions instead of
 * throwing.
 */
package net.dalneza.jendelasekolah.android.include;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class UserRight {
    /**
     * 0 with the default text means no license data has arrived; ParseLicense also falls back to 0
     * when it rejects input.
     */
    public int License = 0;
    public String LicenseDesc = "Server sekolah belum terkoneksi. Muat ulang koneksinya (LIC)";

    public Map<String, String> Service = new HashMap<String, String>();
    public String ServiceDesc = "Server sekolah belum terkoneksi. Muat ulang koneksinya (SVC)";

    public int Access = 0;
    public String AccessDesc = "Server sekolah belum terkoneksi. Muat ulang koneksinya (ACC)";

    public void Reset(){
        this.License = 0;
        this.LicenseDesc = "Server sekolah belum terkoneksi. Muat ulang koneksinya (LIC)";
        // Replaces the map instead of clearing it, so any reference to the old map still holds the
        // previous entries.
        this.Service = new HashMap<String, String>();
        this.ServiceDesc = "Server sekolah belum terkoneksi. Muat ulang koneksinya (SVC)";
        this.Access = 0;
        this.AccessDesc = "Server sekolah belum terkoneksi. Muat ulang koneksinya (ACC)";
    }

    /**
     * Falls back to the default only when the code is absent; a present value that is not an
     * integer makes parseInt throw.
     */
    public int ServiceValue(String code, int defaultValue) {
        if (this.Service.containsKey(code))
            return Integer.parseInt(this.Service.get(code));

        return defaultValue;
    }

    public void ParseService(String qsService) {
        try {
            // Clearing first means malformed input leaves the map empty or partly filled, never
            // holding the previous entries.
            this.Service.clear();

            List<List<String>> listOfList = JsonUtil.parseToStringMatrix(qsService);
            for (int i = 0; i < listOfList.size(); i++) {
                List<String> list = listOfList.get(i);
                // Each row is a code and its value, and a repeated code keeps the last value, so
                // [["A","1"],["A","2"]] maps A to "2".
                this.Service.put(list.get(0), list.get(1));
            }
        } catch (Exception ex) {
            ErrorHandler.Log("CurrentRight.ParseService", ex.getMessage(), ex);
        }
    }

    public void ParseLicense(String qsLicense) {
        try {
            // Resetting before parsing means any rejected input leaves License at 0 with the
            // no-information text instead of stale values.
            this.License = 0;
            this.LicenseDesc = "Belum ada informasi lisensi";

            List<String> list = JsonUtil.parseToStringList(qsLicense);

            if (list == null || list.size() != 2) return;

            // A non-numeric first item throws here, so License stays 0 with the no-information
            // description set above.
            this.License = Integer.parseInt(list.get(0));
            this.LicenseDesc = list.get(1);
        } catch (Exception ex) {
            ErrorHandler.Log("CurrentRight.ParseLicense", ex.getMessage(), ex);
        }
    }

    public void ParseAccess(String qsAccess) {
        try {
            // Follows the same rules as ParseLicense: anything but a two-item list with a numeric
            // first item leaves Access at 0.
            this.Access = 0;
            this.AccessDesc = "Belum ada informasi hak akses";

            List<String> list = JsonUtil.parseToStringList(qsAccess);
            if (list == null || list.size() != 2) return;

            this.Access = Integer.parseInt(list.get(0));
            this.AccessDesc = list.get(1);
        } catch (Exception ex) {
            ErrorHandler.Log("CurrentRight.ParseAccess", ex.getMessage(), ex);
        }
    }

    /**
     * Upserts by jibasid: it counts matching rows, inserts one if there are none, and otherwise
     * updates every matching row. bindString rejects null, so a null argument ends in the logged
     * exception before anything is written.
     */
    public static void SaveToCache(String jibasid, String service, String license, String access) {
        try {
            SQLiteDatabase conn = DbManager.getConnection();

            SQLiteStatement statementCheck = conn.compileStatement("SELECT COUNT(*) FROM opuseraccess WHERE jibasid = ?");
            statementCheck.bindString(1, jibasid);
            long count = statementCheck.simpleQueryForLong();
            if (count == 0) {
                SQLiteStatement statementInsert = conn.compileStatement("INSERT INTO opuseraccess (jibasid, clientservice, useraccess, license) VALUES (?, ?, ?, ?)");
                statementInsert.bindString(1, jibasid);
                statementInsert.bindString(2, service);
                statementInsert.bindString(3, access);
                statementInsert.bindString(4, license);
                statementInsert.executeInsert();
            } else {
                SQLiteStatement statementUpdate = conn.compileStatement("UPDATE opuseraccess SET clientservice = ?, useraccess = ?, license = ? WHERE jibasid = ?");
                statementUpdate.bindString(1, service);
                statementUpdate.bindString(2, access);
                statementUpdate.bindString(3, license);
                statementUpdate.bindString(4, jibasid);
                statementUpdate.executeUpdateDelete();
            }
        } catch (Exception ex) {
            ErrorHandler.Log("UserRight.SaveToCache", ex.getMessage(), ex);
        }
    }

    /**
     * Parses into the shared AppRuntime.UserRight, not this instance, and returns early when no
     * row matches, so earlier rights stay in place.
     */
    public void LoadFromCache(String jibasid) {
        try {
            SQLiteDatabase conn = DbManager.getConnection();

            SQLiteStatement statementCheck = conn.compileStatement("SELECT COUNT(*) FROM opuseraccess WHERE jibasid = ?");
            statementCheck.bindString(1, jibasid);
            long count = statementCheck.simpleQueryForLong();
            if (count == 0) {
                return;
            }

            Cursor cursor = conn.rawQuery("SELECT * FROM opuseraccess WHERE jibasid = ?", new String[]{jibasid});
            DbCursorReader reader = new DbCursorReader(cursor);
            // Only the first matching row is read if several exist.
            if (reader.moveToFirst()) {
                String service = reader.getString("clientservice");
                String access = reader.getString("useraccess");
                String license = reader.getString("license");

                // Each parser resets only its own part, so a bad cached license string does not
                // affect the service map or the access level.
                AppRuntime.UserRight.ParseService(service);
                AppRuntime.UserRight.ParseLicense(license);
                AppRuntime.UserRight.ParseAccess(access);
            }
            reader.close();
        } catch (Exception ex) {
            ErrorHandler.Log("UserRight.LoadFromCache", ex.getMessage(), ex);
        }
    }

    /**
     * Expects a JSON list of exactly three strings in the order service, license, access, each of
     * them JSON for its parser; any other size returns with nothing changed.
     */
    public static void LoadJsonCurrentRight(String qsJsonCurrentRight) {
        try {
            List<String> strList = JsonUtil.parseToStringList(qsJsonCurrentRight);

            if (strList == null) return;
            if (strList.size() != 3) return;

            String service = strList.get(0);
            String license = strList.get(1);
            String access = strList.get(2);

            AppRuntime.UserRight.ParseService(service);
            AppRuntime.UserRight.ParseLicense(license);
            AppRuntime.UserRight.ParseAccess(access);

            // Saves the raw strings after parsing, keyed by the session's DalnezaId, so
            // LoadFromCache with the same id can restore these rights later.
            SaveToCache(AppRuntime.StudentSession.DalnezaId, service, license, access);
        } catch (Exception ex) {
            ErrorHandler.Log("HomeAct.loadJsonCurrentRight", Msg.appErr("jdc2j"), ex);
        }
    }
}
