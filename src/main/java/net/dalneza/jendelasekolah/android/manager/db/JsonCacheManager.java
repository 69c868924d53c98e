/*
 * Caches JSON strings in opjsoncache per student, keyed by data and an optional section, with a
 * datats stamp on every write. saveJson chooses between update and insert using isJsonExist, then
 * logs the row's age through debug. Readers use getJson, and isJsonExistNotExpired tells whether
 * the stored copy is recent enough. Every query reads AppRuntime.StudentSession.DalnezaId at call
 * time, so the session must be set before any call, and switching student changes which rows are
 * seen. The single-argument overloads pass an empty section.
 */
package net.dalneza.jendelasekolah.android.manager.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.util.tools.Logger;

/**
 * JSON cache scoped to the current student, AppRuntime.StudentSession.DalnezaId. Entries are keyed
 * by data and an optional section. An empty section means "match on data only", so it covers every
 * section stored for that data.
 */
public class JsonCacheManager {
	/**
	 * Freshness limit in days, compared in isJsonExistNotExpired against the julianday difference
	 * between now and datats.
	 */
	private static int EXPIRED_DAY = 3;

	public static String getJson(String data) {
		return getJson(data, "");
	}
	
	public static String getJson(String data, String section) {
		String ret = null;
		SQLiteDatabase db = DbManager.getConnection();

		String jibasid = AppRuntime.StudentSession.DalnezaId;
		// The query text and the argument array must be chosen together, since the
		// three-placeholder form needs the section as its third argument. With an empty section
		// and several section rows for the data, moveToFirst returns whichever row SQLite yields
		// first.
		String sql = (section.equals("")) ?			
			"SELECT json AS datediff FROM opjsoncache WHERE jibasid = ? AND data = ?" :
			"SELECT json AS datediff FROM opjsoncache WHERE jibasid = ? AND data = ? AND section = ?";
		String[] args = (section.equals("")) ?
			new String[] { String.valueOf(jibasid), String.valueOf(data) } :
			new String[] { String.valueOf(jibasid), String.valueOf(data), section };
			
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst())
			ret = c.getString(0);
		c.close();

		return ret;
	} 
		
	public static boolean isJsonExist(String data) {
		return isJsonExist(data, "");
	}
	
	/**
	 * A row counts here whatever its age. Combine this with isJsonExistNotExpired to know whether
	 * the copy is still fresh.
	 */
	public static boolean isJsonExist(String data, String section) {
		String jibasid = AppRuntime.StudentSession.DalnezaId;
		String sql = (section.equals("")) ? 
			"SELECT COUNT(*) FROM opjsoncache WHERE jibasid = ? AND data = ?" :
			"SELECT COUNT(*) FROM opjsoncache WHERE jibasid = ? AND data = ? AND section = ?";
		SQLiteStatement stmt = DbManager.getConnection().compileStatement(sql);
		try {
			stmt.bindString(1, String.valueOf(jibasid));
			stmt.bindString(2, String.valueOf(data));
			if (!section.equals(""))
				stmt.bindString(3, section);
			return stmt.simpleQueryForLong() > 0;
		} finally {
			stmt.close();
		}
	}

	public static boolean isJsonExistNotExpired(String data) {
		return isJsonExistNotExpired(data, "");
	}
	
	public static boolean isJsonExistNotExpired(String data, String section) {
		String jibasid = AppRuntime.StudentSession.DalnezaId;
			
		// julianday gives fractional days. With EXPIRED_DAY at 3, a row stamped 2.5 days ago gives
		// 2.5 <= 3 and counts, while one stamped 3.2 days ago does not. The limit is formatted
		// into the SQL text as an integer rather than bound.
		String sql = (section.equals("")) ? 
			String.format("SELECT COUNT(*) FROM opjsoncache WHERE jibasid = ? AND data = ? AND (julianday('now') - julianday(datats)) <= %d", EXPIRED_DAY) : 
			String.format("SELECT COUNT(*) FROM opjsoncache WHERE jibasid = ? AND data = ? AND section = ? AND (julianday('now') - julianday(datats)) <= %d", EXPIRED_DAY);
		
		SQLiteStatement stmt = DbManager.getConnection().compileStatement(sql);
		try {
			stmt.bindString(1, String.valueOf(jibasid));
			stmt.bindString(2, String.valueOf(data));
			if (!section.equals(""))
				stmt.bindString(3, section);
			return stmt.simpleQueryForLong() > 0;
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Overwrites datats on the matching rows with a fixed past stamp. This makes them fail the
	 * isJsonExistNotExpired check, so the expiry path can be exercised.
	 */
	public static void updateForDebug(String data, String section) {
		String jibasid = AppRuntime.StudentSession.DalnezaId;
			
		String sql = (section.equals("")) ? 
			"UPDATE opjsoncache SET datats = '2022-01-01 12:00:00' WHERE jibasid = ? AND data = ?" : 
			"UPDATE opjsoncache SET datats = '2022-01-01 12:00:00' WHERE jibasid = ? AND data = ? AND section = ?";
		
		SQLiteStatement stmt = DbManager.getConnection().compileStatement(sql);
		stmt.bindString(1, String.valueOf(jibasid));
		stmt.bindString(2, String.valueOf(data));
		if (!section.equals(""))
			stmt.bindString(3, section);
		stmt.executeUpdateDelete();		
		stmt.close();
	}
	
	/**
	 * Logs the datats and the age in days of the first matching row through Logger. Nothing is
	 * logged when no row matches.
	 */
	public static void debug(String data, String section) {
		String jibasid = AppRuntime.StudentSession.DalnezaId;
		
		String sql = (section.equals("")) ? 
			"SELECT datats, (julianday('now') - julianday(datats)) AS datediff FROM opjsoncache WHERE jibasid = ? AND data = ?" : 
			"SELECT datats, (julianday('now') - julianday(datats)) AS datediff FROM opjsoncache WHERE jibasid = ? AND data = ? AND section = ?";
		String[] args = (section.equals("")) ?
			new String[] { String.valueOf(jibasid), String.valueOf(data) } :
			new String[] { String.valueOf(jibasid), String.valueOf(data), section };
	
		SQLiteDatabase db = DbManager.getConnection();
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst())
			Logger.Log(c.getString(0) + " " + c.getString(1));

		c.close();		
	}	
	
	public static void saveJson(String json, String data) {
		saveJson(json, data, "");
	}
	
	/**
	 * Checks run in this order. If a row for data and section exists, the update is limited to
	 * that section. Failing that, a save without a section overwrites every row for that data.
	 * Otherwise a row is inserted, so each section of a data key keeps its own row.
	 */
	public static void saveJson(String json, String data, String section) {
		String sql;
		SQLiteDatabase db = DbManager.getConnection();
				
		String jibasid = AppRuntime.StudentSession.DalnezaId;

		if (!section.equals("") && isJsonExist(data, section)) {							
			sql = "UPDATE opjsoncache SET json=?, datats=datetime('now','localtime') WHERE jibasid=? AND data=? AND section=?";
			SQLiteStatement stmt = db.compileStatement(sql);
			stmt.bindString(1, json);
			stmt.bindString(2, jibasid);
			stmt.bindString(3, data);
			stmt.bindString(4, section);
			stmt.executeUpdateDelete();
			stmt.close();
			
			debug(data, section);						
		} 
		else if (section.equals("") && isJsonExist(data)) {
			sql = "UPDATE opjsoncache SET json=?, datats=datetime('now','localtime') WHERE jibasid=? AND data=?";
			SQLiteStatement stmt = db.compileStatement(sql);
			stmt.bindString(1, json);
			stmt.bindString(2, jibasid);
			stmt.bindString(3, data);
			stmt.executeUpdateDelete();
			stmt.close();
			
			debug(data, "");
		}
		else {
			// An empty section is stored as the empty string. A later empty-section save or read
			// therefore matches this row together with any sectioned rows of the same data.
			sql = "INSERT INTO opjsoncache (jibasid, data, section, json, datats) VALUES (?,?,?,?,datetime('now','localtime'))";
			SQLiteStatement stmt = db.compileStatement(sql);
			stmt.bindString(1, jibasid);
			stmt.bindString(2, data);
			stmt.bindString(3, section);
			stmt.bindString(4, json);
			stmt.executeInsert();
			stmt.close();
			
			debug(data, section);
		}
	}

	public static void clearAll() {
		// Removes every cached row for the current student only; rows of other students stay.
		String sql = "DELETE FROM opjsoncache WHERE jibasid = ?";
		SQLiteStatement stmt = DbManager.getConnection().compileStatement(sql);
		stmt.bindString(1, String.valueOf(AppRuntime.StudentSession.DalnezaId));
		stmt.executeUpdateDelete();
		stmt.close();
	}
	
	/**
	 * An empty section deletes every section of the data for the current student.
	 */
	public static void clearJson(String data, String section) {
		String jibasid = AppRuntime.StudentSession.DalnezaId;
		
		String sql = (section.equals("")) ? 
			"DELETE FROM opjsoncache WHERE jibasid = ? AND data = ?" : 
			"DELETE FROM opjsoncache WHERE jibasid = ? AND data = ? AND section = ?";
	
		SQLiteStatement stmt = DbManager.getConnection().compileStatement(sql);
		stmt.bindString(1, String.valueOf(jibasid));
		stmt.bindString(2, String.valueOf(data));
		if (!section.equals(""))
			stmt.bindString(3, section);
		stmt.executeUpdateDelete();
		stmt.close();
	}	
}
