/*
 * Keeps a local SQLite cache of school content for the signed-in student: news items, notification
 * messages, running text, and the 'bantuan' and 'tentang' sections of school info. Load methods
 * query the connection from DbManager, read rows through DbCursorReader and return a list, a plain
 * string or a JSON string built by JsonUtil. Cache methods parse JSON handed in by the caller and
 * insert, update or delete rows, checking first whether a row exists. Most queries are scoped by
 * the student or school id in AppRuntime.StudentSession, so a session has to be set before these
 * are called. Every public method catches Exception, logs it through ErrorHandler and falls back
 * to null, "[[]]", "[]", "" or no change.
 */
package net.dalneza.jendelasekolah.android.manager.schooldata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

/**
 * Only static members and no fields; all shared state lives in DbManager's connection and
 * AppRuntime.StudentSession.
 */
public class SchoolDataManager {
  /**
   * Runs a single-value query and returns it as an int; the cache methods use it as an existence
   * check before choosing insert or update. The statement is compiled per call and closed in
   * finally, so it is released even when binding or the query throws.
   */
  private static int countRows(SQLiteDatabase db, String query, String... args) {
    SQLiteStatement stmt = db.compileStatement(query);
    try {
      // Arguments are bound to the placeholders in the order given, so callers must pass them in
      // the same order as the ? marks in the query.
      stmt.bindAllArgsAsStrings(args);
      return (int) stmt.simpleQueryForLong();
    }
    finally {
      stmt.close();
    }
  }

  /**
   * Closes every statement that was compiled. Null entries are skipped.
   */
  private static void closeStatements(SQLiteStatement... stmts) {
    // Cache methods declare their statements as null and compile them only when needed, so an
    // early return or exception can leave some of them null when this runs from their finally
    // blocks.
    for (SQLiteStatement s : stmts) {
      if (s != null) {
        s.close();
      }
    }
  }

  /**
   * Returns six fields of one news item in a fixed order: judul, deskripsi, berita, tgltayang,
   * namapenulis, namatarget, which differs from the SELECT column order, so callers must index by
   * this order. The list is empty when no row matches and null on any error. The lookup is by
   * idberita only, not by student.
   */
  public static List<String> loadSchoolNewsView(String berita) {
    try {
      String query =
          "SELECT idberita, judul, deskripsi, tgltayang, namapenulis, berita, " +
              "namatarget FROM opschoolnews WHERE idberita = ?";

      List<String> result = new ArrayList<>();
      SQLiteDatabase db = DbManager.getConnection();
      Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(berita) });
      DbCursorReader dbr = new DbCursorReader(cursor);

      // Only the first matching row is read.
      if (dbr.moveToFirst()) {
        result.add(dbr.getString("judul"));
        result.add(dbr.getString("deskripsi"));
        result.add(dbr.getString("berita"));
        result.add(dbr.getString("tgltayang"));
        result.add(dbr.getString("namapenulis"));
        result.add(dbr.getString("namatarget"));
      }

      dbr.close();
      return result;
    }
    catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager.loadSchoolNewsView", e.getMessage(), e);
      return null;
    }
  }

  /**
   * Pages notification messages for the current student, newest first, as a JSON matrix of [title,
   * message, notifdate] rows. onpage is zero-based. An empty category returns every title;
   * otherwise only rows whose title equals it. Any error, including a null category or no session,
   * returns "[[]]".
   */
  public static String loadNotifMessage(String category, int onpage, int rowpage) {
    try {
      List<List<String>> result = new ArrayList<>();

      // Row offset for SQLite's "LIMIT offset, count" form: onpage 2 with rowpage 10 gives offs
      // 20, so LIMIT 20, 10 returns the 21st to 30th newest rows.
      int offs = onpage * rowpage;

      String query;
      String[] args = null;

      if (category.equals("")) {
        // The student id and paging numbers are formatted into the SQL text, while the category
        // value is bound through the ? placeholder.
        query =
            String.format("SELECT title, message, notifdate FROM opnotifmessage WHERE " +
                    "jibasid='%s' ORDER BY notifdate DESC LIMIT %d, %d",
                AppRuntime.StudentSession.DalnezaId, offs, rowpage);
      }
      else {
        query =
            String.format("SELECT title, message, notifdate FROM opnotifmessage WHERE " +
                    "jibasid='%s' AND title=? ORDER BY notifdate DESC LIMIT %d, %d",
                AppRuntime.StudentSession.DalnezaId, offs, rowpage);
        args = new String[] { category };
      }

      SQLiteDatabase db = DbManager.getConnection();
      // args stays null on the unfiltered branch because that query has no placeholders.
      Cursor cursor = db.rawQuery(query, args);
      DbCursorReader dbr = new DbCursorReader(cursor);

      if (dbr.moveToFirst()) {
        do {
          List<String> row = new ArrayList<>();

          row.add(dbr.getString("title"));
          row.add(dbr.getString("message"));
          row.add(dbr.getString("notifdate"));

          result.add(row);
        }
        while (dbr.moveToNext());
      }

      dbr.close();
      // A page with no rows still goes through toJson on the empty list; only the error path
      // returns the literal "[[]]".
      return JsonUtil.toJson(result);
    }
    catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager.loadNotifMessage", e.getMessage(), e);
      return "[[]]";
    }
  }

  /**
   * Pages news items for the current student, newest tgltayang first, as a JSON matrix of rows
   * starting with idberita, the id that loadSchoolNewsView takes. A null session returns "[[]]"
   * before target is read; an empty target lists all news, any other value filters on the target
   * column.
   */
  public static String loadSchoolNewsList(String target, int onpage, int rowpage) {
    try {
      if (AppRuntime.StudentSession == null) {
        return "[[]]";
      }

      List<List<String>> result = new ArrayList<>();
      int offs = onpage * rowpage;
      String query;
      String[] args = null;

      if (target.equals("")) {
        // offs and rowpage are concatenated into the format string instead of passed as %d, which
        // yields the same LIMIT text because both are ints.
        query =
            String.format("SELECT idberita, judul, deskripsi, tgltayang, namapenulis, " +
                    "namatarget FROM opschoolnews WHERE jibasid='%s' ORDER BY tgltayang DESC LIMIT " +
                    offs + ", " + rowpage,
                AppRuntime.StudentSession.DalnezaId);
      }
      else {
        query =
            String.format("SELECT idberita, judul, deskripsi, tgltayang, namapenulis, " +
                    "namatarget FROM opschoolnews WHERE jibasid='%s' AND target=? ORDER BY " +
                    "tgltayang DESC LIMIT " + offs + ", " + rowpage,
                AppRuntime.StudentSession.DalnezaId);
        args = new String[] { target };
      }

      SQLiteDatabase db = DbManager.getConnection();
      Cursor cursor = db.rawQuery(query, args);
      DbCursorReader dbr = new DbCursorReader(cursor);

      if (dbr.moveToFirst()) {
        do {
          List<String> row = new ArrayList<>();

          row.add(dbr.getString("idberita"));
          row.add(dbr.getString("judul"));
          row.add(dbr.getString("deskripsi"));
          row.add(dbr.getString("tgltayang"));
          row.add(dbr.getString("namapenulis"));
          row.add(dbr.getString("namatarget"));

          result.add(row);
        }
        while (dbr.moveToNext());
      }

      dbr.close();
      return JsonUtil.toJson(result);
    }
    catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager.loadSchoolNewsList", e.getMessage(), e);
      return "[[]]";
    }
  }

  /**
   * Caches notifications from a JSON matrix whose rows are [idnotif, title, message, notifdate]. A
   * notification already stored for the current student is left as it is, never updated. Empty
   * rows are skipped; a row with fewer than four elements or a non-numeric id throws, which is
   * caught and stops the rest of the batch while rows already inserted stay.
   */
  public static void cacheNotifMessage(String json) {
    SQLiteStatement stmtInsert = null;
    try {
      List<List<String>> messages = JsonUtil.parseToStringMatrix(json);

      if (messages == null || messages.size() == 0) {
        return;
      }

      String queryInsert =
          "INSERT INTO opnotifmessage (idnotif, jibasid, title, message, notifdate) " +
              "VALUES (?, ?, ?, ?, ?)";

      SQLiteDatabase db = DbManager.getConnection();
      // Compiled once and rebound for each new row, so every insert in the loop reuses the same
      // statement.
      stmtInsert = db.compileStatement(queryInsert);

      for (int i = 0; i < messages.size(); i++) {
        if (messages.get(i).size() == 0) {
          continue;
        }

        String idnotif = messages.get(i).get(0);
        String title = messages.get(i).get(1);
        String message = messages.get(i).get(2);
        String notifdate = messages.get(i).get(3);

        String sql =
            "SELECT COUNT(*) FROM opnotifmessage WHERE idnotif=? AND jibasid=?";
        // Existence is keyed by notification id plus student id, so the same notification can be
        // cached once per student.
        int count = countRows(db, sql, idnotif, AppRuntime.StudentSession.DalnezaId);

        // Only messages not cached yet are inserted
        if (count == 0) {
          stmtInsert.bindLong(1, Integer.parseInt(idnotif));
          stmtInsert.bindString(2, AppRuntime.StudentSession.DalnezaId);
          stmtInsert.bindString(3, title);
          stmtInsert.bindString(4, message);
          stmtInsert.bindString(5, notifdate);

          stmtInsert.executeInsert();
        }
      }
    }
    catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager.cacheNotifMessage", e.getMessage(), e);
    }
    finally {
      // Runs on the early return for empty input too, where stmtInsert is still null.
      closeStatements(stmtInsert);
    }
  }

  /**
   * Overwrites one stored news item from a flat JSON list laid out like a cacheSchoolNews row and
   * marks it datastate 'U'. Only an existing row for the current student changes; no row is
   * inserted when it is missing.
   */
  public static void updateSchoolNews(String json) {
    try {
      List<String> cval = JsonUtil.parseToStringList(json);

      if (cval == null) {
        return;
      }

      SQLiteDatabase db = DbManager.getConnection();

      String beritaid = cval.get(0);
      String judul = cval.get(1);
      String deskripsi = cval.get(2);
      String berita = cval.get(3);
      String namapenulis = cval.get(4);
      String namatarget = cval.get(5);
      String tgltayang = cval.get(6);
      String datats = cval.get(7);
      // Element 8 is not read, but the list must still hold at least ten elements or this get
      // throws and the update is skipped through the catch.
      String target = cval.get(9);

      String queryUpdate =
          "UPDATE opschoolnews SET judul=?, deskripsi=?, berita=?, tgltayang=?, namapenulis=?, " +
              "namatarget=?, datats=?, datastate='U', target=? WHERE idberita=? AND jibasid=?";

      SQLiteStatement statement = db.compileStatement(queryUpdate);
      statement.bindString(1, judul);
      statement.bindString(2, deskripsi);
      statement.bindString(3, berita);
      statement.bindString(4, tgltayang);
      statement.bindString(5, namapenulis);
      statement.bindString(6, namatarget);
      statement.bindString(7, datats);
      statement.bindString(8, target);
      statement.bindString(9, beritaid);
      statement.bindString(10, AppRuntime.StudentSession.DalnezaId);
      statement.executeUpdateDelete();
      statement.close();
    } catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager_updateSchoolNews", e.getMessage(), e);
    }
  }

  /**
   * Syncs news from a two-element JSON list: element 0 is itself a JSON matrix string of news
   * rows, element 1 a JSON list of idberita values to delete. Deletes run first, then each row is
   * inserted or updated. For example, an id present in both lists is deleted and then re-inserted
   * with datastate 'N'.
   */
  public static void cacheSchoolNews(String json) {
    SQLiteStatement stmtDel = null;
    SQLiteStatement statement = null;
    SQLiteStatement statUpdate = null;
    try {
      List<String> cval = JsonUtil.parseToStringList(json);

      if (cval == null) {
        return;
      }

      SQLiteDatabase db = DbManager.getConnection();

      // First element: news rows as a JSON matrix, second: ids of news to delete
      String jval = cval.get(0);
      // The outer list must have at least two elements; otherwise this get throws and nothing is
      // deleted or cached.
      List<String> dels = JsonUtil.parseToStringList(cval.get(1));

      if (dels != null && dels.size() > 0) {
        String queryDelete =
            "DELETE FROM opschoolnews WHERE idberita=? AND jibasid=?";

        stmtDel = db.compileStatement(queryDelete);

        for (int i = 0; i < dels.size(); i++) {
          String beritaid = dels.get(i);

          stmtDel.bindString(1, beritaid);
          stmtDel.bindString(2, AppRuntime.StudentSession.DalnezaId);
          stmtDel.executeUpdateDelete();
        }
      }

      // Parsed only after the deletes, and with no transaction, so deletes already made stay even
      // if the rows are empty or a later row fails.
      List<List<String>> rows = JsonUtil.parseToStringMatrix(jval);

      // Returning here still runs the finally block, which closes stmtDel if it was compiled.
      if (rows == null || rows.size() == 0) {
        return;
      }

      String query =
          "INSERT INTO opschoolnews (idberita, judul, deskripsi, berita, tgltayang, namapenulis, " +
              "namatarget, datats, datastate, jibasid, target) VALUES " +
              "(?, ?, ?, ?, ?, ?, ?, ?, 'N', ?, ?)";

      statement = db.compileStatement(query);

      String queryUpdate =
          "UPDATE opschoolnews SET judul=?, deskripsi=?, berita=?, tgltayang=?, namapenulis=?, " +
              "namatarget=?, datats=?, datastate='U', target=? WHERE idberita=? AND jibasid=?";

      statUpdate = db.compileStatement(queryUpdate);

      for (int i = 0; i < rows.size(); i++) {
        if (rows.get(i).size() == 0) {
          continue;
        }

        // Row layout: 0 idberita, 1 judul, 2 deskripsi, 3 berita, 4 namapenulis, 5 namatarget, 6
        // tgltayang, 7 datats, 9 target. Element 8 is not read, and tgltayang is bound to the
        // fifth insert placeholder to match the column list.
        String beritaid = rows.get(i).get(0);
        String judul = rows.get(i).get(1);
        String deskripsi = rows.get(i).get(2);
        String berita = rows.get(i).get(3);
        String namapenulis = rows.get(i).get(4);
        String namatarget = rows.get(i).get(5);
        String tgltayang = rows.get(i).get(6);
        String datats = rows.get(i).get(7);
        String target = rows.get(i).get(9);

        String sql =
            "SELECT COUNT(*) FROM opschoolnews WHERE idberita=? AND jibasid=?";
        // The count query is compiled and closed for each row, while the insert and update
        // statements are compiled once before the loop.
        int count = countRows(db, sql, beritaid, AppRuntime.StudentSession.DalnezaId);

        // Only a row not cached yet takes the insert path. Every existing row is updated and
        // stamped 'U'.
        if (count == 0) {
          statement.bindString(1, beritaid);
          statement.bindString(2, judul);
          statement.bindString(3, deskripsi);
          statement.bindString(4, berita);
          statement.bindString(5, tgltayang);
          statement.bindString(6, namapenulis);
          statement.bindString(7, namatarget);
          statement.bindString(8, datats);
          statement.bindString(9, AppRuntime.StudentSession.DalnezaId);
          statement.bindString(10, target);
          statement.executeInsert();
        } else {
          statUpdate.bindString(1, judul);
          statUpdate.bindString(2, deskripsi);
          statUpdate.bindString(3, berita);
          statUpdate.bindString(4, tgltayang);
          statUpdate.bindString(5, namapenulis);
          statUpdate.bindString(6, namatarget);
          statUpdate.bindString(7, datats);
          statUpdate.bindString(8, target);
          statUpdate.bindString(9, beritaid);
          statUpdate.bindString(10, AppRuntime.StudentSession.DalnezaId);
          statUpdate.executeUpdateDelete();
        }
      }
    }
    catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager_cacheSchoolNews", e.getMessage(), e);
    }
    finally {
      closeStatements(stmtDel, statement, statUpdate);
    }
  }

  /**
   * Returns the school's running texts as a JSON array of strings in urutan order; "[]" when there
   * is no session or on error.
   */
  public static String loadRunText() {
    try {
      if (AppRuntime.StudentSession == null) {
        return "[]";
      }

      List<String> result = new ArrayList<>();
      String query =
          String.format("SELECT runtext FROM opruntext WHERE schoolid='%s' ORDER BY urutan",
              AppRuntime.StudentSession.SchoolId);

      SQLiteDatabase db = DbManager.getConnection();
      Cursor cursor = db.rawQuery(query, null);
      DbCursorReader dbr = new DbCursorReader(cursor);

      if (dbr.moveToFirst()) {
        do {
          result.add(dbr.getString("runtext"));
        }
        while (dbr.moveToNext());
      }

      dbr.close();
      return JsonUtil.toJson(result);
    } catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager.loadRunText", e.getMessage(), e);
      return "[]";
    }
  }

  /**
   * Syncs running text in the same shape as cacheSchoolNews: element 0 is a JSON matrix string of
   * rows [idruntext, runtext, urutan, datats, ...], element 1 a JSON list of idruntext values to
   * delete. Deletes, existence checks, inserts and updates are all scoped by the session's
   * SchoolId.
   */
  public static void cacheRunText(String json) {
    SQLiteStatement stmtDel = null;
    SQLiteStatement statement = null;
    SQLiteStatement statUpdate = null;
    try {
      List<String> cval = JsonUtil.parseToStringList(json);

      if (cval == null) {
        return;
      }

      SQLiteDatabase db = DbManager.getConnection();

      // First element: running text rows as a JSON matrix, second: ids to delete
      String jval = cval.get(0);
      List<String> dels = JsonUtil.parseToStringList(cval.get(1));
      String sql;

      if (dels != null && dels.size() > 0) {
        String queryDelete =
            "DELETE FROM opruntext WHERE schoolid=? AND idruntext = ?";

        stmtDel = db.compileStatement(queryDelete);

        for (int i = 0; i < dels.size(); i++) {
          String idruntext = dels.get(i);
          stmtDel.bindString(1, AppRuntime.StudentSession.SchoolId);
          stmtDel.bindString(2, idruntext);
          stmtDel.executeUpdateDelete();
        }
      }

      List<List<String>> rows = JsonUtil.parseToStringMatrix(jval);

      if (rows == null || rows.size() == 0) {
        return;
      }

      String query =
          "INSERT INTO opruntext (idruntext, runtext, urutan, datats, datastate, schoolid) VALUES " +
              "(?, ?, ?, ?, 'N', ?)";
      statement = db.compileStatement(query);

      String update =
          "UPDATE opruntext SET runtext=?, urutan=?, datats=?, datastate='U' WHERE " +
              "idruntext=? AND schoolid=?";
      statUpdate = db.compileStatement(update);

      for (int i = 0; i < rows.size(); i++) {
        if (rows.get(i).size() == 0) {
          continue;
        }

        String idruntext = rows.get(i).get(0);
        String runtext = rows.get(i).get(1);

        String sval = rows.get(i).get(2);
        // urutan must be an integer string; anything else throws NumberFormatException, which ends
        // the loop through the catch with earlier rows kept.
        int urutan = Integer.parseInt(sval);
        String datats = rows.get(i).get(3);
        String schoolid = rows.get(i).get(4);

        sql =
            "SELECT COUNT(*) FROM opruntext WHERE idruntext=? AND schoolid=?";
        // A row counts as cached when the same idruntext exists for this school; then it is
        // updated and marked 'U', else inserted as 'N'.
        int count = countRows(db, sql, idruntext, AppRuntime.StudentSession.SchoolId);

        if (count == 0) {
          statement.bindString(1, idruntext);
          statement.bindString(2, runtext);
          statement.bindLong(3, urutan);
          statement.bindString(4, datats);
          statement.bindString(5, AppRuntime.StudentSession.SchoolId);
          statement.executeInsert();
        } else {
          statUpdate.bindString(1, runtext);
          statUpdate.bindLong(2, urutan);
          statUpdate.bindString(3, datats);
          statUpdate.bindString(4, idruntext);
          statUpdate.bindString(5, AppRuntime.StudentSession.SchoolId);
          statUpdate.executeUpdateDelete();
        }
      }
    }
    catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager.cacheRunText", e.getMessage(), e);
    }
    finally {
      closeStatements(stmtDel, statement, statUpdate);
    }
  }

  /**
   * Returns the stored 'bantuan' content for the session's school, or "" when no row exists or on
   * any error, including a null session.
   */
  public static String loadBantuan() {
    try {
      String query =
          String.format("SELECT content FROM opschoolinfo WHERE section = 'bantuan' AND " +
                  "schoolid = '%s'",
              AppRuntime.StudentSession.SchoolId);
      SQLiteDatabase db = DbManager.getConnection();
      Cursor c = db.rawQuery(query, null);
      DbCursorReader dbr = new DbCursorReader(c);

      String result = "";

      // Only the first row is read if several rows share the section and school.
      if (dbr.moveToFirst()) {
        result = dbr.getString("content");
      }

      dbr.close();
      return result;
    }
    catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager.loadBantuan", e.getMessage(), e);
      return "";
    }
  }

  /**
   * Stores the whole json argument as the 'bantuan' content for the session's school, inserting
   * when no row exists and otherwise updating its content, so this method adds a row only when the
   * count is zero.
   */
  public static void cacheBantuan(String json) {
    try {
      SQLiteDatabase db = DbManager.getConnection();

      String sql =
          String.format("SELECT COUNT(*) FROM opschoolinfo WHERE section = 'bantuan' AND " +
                  "schoolid = '%s'",
              AppRuntime.StudentSession.SchoolId);
      // The count comes from DbManager.execScalarInt rather than countRows, so the school id is
      // formatted into the SQL text here.
      int count = DbManager.execScalarInt(sql);

      if (count == 0) {
        String query =
            "INSERT INTO opschoolinfo (content, schoolid, section) VALUES (?, ?, 'bantuan')";
        SQLiteStatement statement = db.compileStatement(query);
        statement.bindString(1, json);
        statement.bindString(2, AppRuntime.StudentSession.SchoolId);
        statement.executeInsert();
        statement.close();
      } else {
        String query =
            "UPDATE opschoolinfo SET content = ? WHERE schoolid = ? AND section = 'bantuan'";
        SQLiteStatement statement = db.compileStatement(query);
        statement.bindString(1, json);
        statement.bindString(2, AppRuntime.StudentSession.SchoolId);
        statement.executeUpdateDelete();
        statement.close();
      }
    }
    catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager.cacheBantuan", e.getMessage(), e);
    }
  }

  /**
   * Works like loadBantuan but reads the 'tentang' section; returns "" when nothing is stored or
   * on error.
   */
  public static String loadTentangSekolah() {
    try {
      String query =
          String.format("SELECT content FROM opschoolinfo WHERE section = 'tentang' AND " +
                  "schoolid = '%s'",
              AppRuntime.StudentSession.SchoolId);
      SQLiteDatabase db = DbManager.getConnection();
      Cursor c = db.rawQuery(query, null);
      DbCursorReader dbr = new DbCursorReader(c);

      String result = "";

      if (dbr.moveToFirst()) {
        result = dbr.getString("content");
      }

      dbr.close();
      return result;
    }
    catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager.loadTentangSekolah", e.getMessage(), e);
      return "";
    }
  }

  /**
   * Works like cacheBantuan for the 'tentang' section: the raw json string becomes the content,
   * inserted on a zero count and updated otherwise.
   */
  public static void cacheTentangSekolah(String json) {
    try {
      SQLiteDatabase db = DbManager.getConnection();

      String sql =
          String.format("SELECT COUNT(*) FROM opschoolinfo WHERE section = 'tentang' AND " +
                  "schoolid = '%s'",
              AppRuntime.StudentSession.SchoolId);
      int count = DbManager.execScalarInt(sql);

      if (count == 0) {
        String query =
            "INSERT INTO opschoolinfo (content, schoolid, section) VALUES (?, ?, 'tentang')";
        SQLiteStatement statement = db.compileStatement(query);
        statement.bindString(1, json);
        statement.bindString(2, AppRuntime.StudentSession.SchoolId);
        statement.executeInsert();
        statement.close();
      }
      else {
        String query =
            "UPDATE opschoolinfo SET content = ? WHERE schoolid = ? AND section = 'tentang'";
        SQLiteStatement statement = db.compileStatement(query);
        statement.bindString(1, json);
        statement.bindString(2, AppRuntime.StudentSession.SchoolId);
        statement.executeUpdateDelete();
        statement.close();
      }
    }
    catch (Exception e) {
      ErrorHandler.Log("SchoolDataManager.cacheTentangSekolah", e.getMessage(), e);
    }
  }
}
