/*
 * Opens one app-private SQLite database named "dbjs" per process and builds or upgrades its
 * schema, then gives the rest of the app static helpers that run SQL on that connection. connect
 * must run before any other method, because every helper dereferences the shared static _conn,
 * which stays null until then. connect calls prepareDatabase once, and prepareDatabase works in
 * two phases. First it creates each missing table and its indexes, judging existence by rows in
 * sqlite_master. Then it adds newer columns, guarded by isColumnExist, so a fresh install and an
 * older database end with the same columns.
 */
package net.dalneza.jendelasekolah.android.manager.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

/**
 * All members are static, so the whole process shares one connection and no instance is ever
 * needed.
 */
public class DbManager {
    /**
     * Shared by every method below; null until connect succeeds, and nothing here ever resets it.
     */
    private static SQLiteDatabase _conn = null;

    /**
     * Returns null if connect has not run yet; callers get the same shared connection, so they
     * must not close it.
     */
    public static SQLiteDatabase getConnection()
    {
        return _conn;
    }

    /**
     * Idempotent: once _conn is set, later calls return at once, so schema preparation runs only
     * on the first call in a process.
     */
    public static void connect(Context context)
    {
        if (_conn != null) return;

        // MODE_PRIVATE keeps the file private to the app, and the null factory gives default
        // cursors. _conn is assigned before prepareDatabase because every helper it calls reads
        // _conn.
        _conn = context.openOrCreateDatabase("dbjs", Context.MODE_PRIVATE, null);

        prepareDatabase();
    }

    /**
     * Runs a statement and turns any exception into a logged false instead of a throw.
     * prepareDatabase uses it for ALTER TABLE and DROP INDEX steps whose failure should not stop
     * the rest of preparation. Those callers ignore the returned Boolean.
     */
    private static Boolean execIgnore(String sql)
    {
        try
        {
            _conn.execSQL(sql);
            return true;
        }
        catch (Exception ex)
        {
            // The method tag and exception go to the app's ErrorHandler; nothing is retried.
            ErrorHandler.Log("DbManager.execIgnore", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Returns column 0 of the first row. The result of moveToFirst is not checked, so the query
     * must yield at least one row for the read to succeed.
     */
    public static byte[] execScalarBlob(String sql)
    {
        // The SQL is passed as-is with no bind arguments, so any values must already be inside the
        // string.
        Cursor c = _conn.rawQuery(sql, null);
        c.moveToFirst();
        byte[] val = c.getBlob(0);
        c.close();

        return val;
    }

    /**
     * Returns column 0 of the first row as an int, with the same need for at least one row.
     * prepareDatabase only passes COUNT(*) queries, which always yield exactly one row, even when
     * nothing matches.
     */
    public static int execScalarInt(String sql)
    {
        Cursor c = _conn.rawQuery(sql, null);
        c.moveToFirst();
        int val = c.getInt(0);
        c.close();

        return val;
    }

    /**
     * Unlike execIgnore, any SQLite exception here propagates to the caller. During preparation
     * that means it escapes connect.
     */
    public static void execNonQuery(String sql)
    {
        _conn.execSQL(sql);
    }

    /**
     * Removes the app's indexes and then its tables. IF EXISTS turns each statement into a no-op
     * for a missing object, so it also works on a partly built schema.
     */
    private static void dropDatabase()
    {
        // Each statement is logged only after it executes, so if one throws, the last debug line
        // names the statement before it.
        execNonQuery("DROP INDEX IF EXISTS ix_opschoollist");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opschoollist");
        execNonQuery("DROP INDEX IF EXISTS ix_opuserlist");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opuserlist");
        execNonQuery("DROP INDEX IF EXISTS ix_opjsuserinfo");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opjsuserinfo");
        execNonQuery("DROP INDEX IF EXISTS ix_opappconf");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opappconf");
        execNonQuery("DROP INDEX IF EXISTS ix_opfcmtopic");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opfcmtopic");
        execNonQuery("DROP INDEX IF EXISTS ix_opruntext");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opruntext");
        execNonQuery("DROP INDEX IF EXISTS ix_opschoolnews");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opschoolnews");
        execNonQuery("DROP INDEX IF EXISTS ix_opnotifmessage");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opnotifmessage");
        execNonQuery("DROP INDEX IF EXISTS ix_opschoolinfo");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opschoolinfo");
        execNonQuery("DROP INDEX IF EXISTS ix_opjsnews");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opjsnews");
        execNonQuery("DROP INDEX IF EXISTS ix_opcbecache");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opcbecache");

        execNonQuery("DROP INDEX IF EXISTS ix_opuseraccess");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opuseraccess");
        execNonQuery("DROP INDEX IF EXISTS ix_operrorlog");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_operrorlog");
        execNonQuery("DROP INDEX IF EXISTS ix_opgenerallog");
        Log("dropDatabase", "DROP INDEX IF EXISTS ix_opgenerallog");

        // Tables come after their indexes. In SQLite, dropping a table also drops every index on
        // it.
        execNonQuery("DROP TABLE IF EXISTS opintentdata");
        Log("dropDatabase", "DROP TABLE IF EXISTS opintentdata");
        execNonQuery("DROP TABLE IF EXISTS opschoollist");
        Log("dropDatabase", "DROP TABLE IF EXISTS opschoollist");
        execNonQuery("DROP TABLE IF EXISTS opuserlist");
        Log("dropDatabase", "DROP TABLE IF EXISTS opuserlist");
        execNonQuery("DROP TABLE IF EXISTS opuserlist2");
        Log("dropDatabase", "DROP TABLE IF EXISTS opuserlist2");
        execNonQuery("DROP TABLE IF EXISTS opdevid");
        Log("dropDatabase", "DROP TABLE IF EXISTS opdevid");
        execNonQuery("DROP TABLE IF EXISTS opdevtoken");
        Log("dropDatabase", "DROP TABLE IF EXISTS opdevtoken");
        execNonQuery("DROP TABLE IF EXISTS opjsuserinfo");
        Log("dropDatabase", "DROP TABLE IF EXISTS opjsuserinfo");
        execNonQuery("DROP TABLE IF EXISTS opappconf");
        Log("dropDatabase", "DROP TABLE IF EXISTS opappconf");
        execNonQuery("DROP TABLE IF EXISTS opfcmtopic");
        Log("dropDatabase", "DROP TABLE IF EXISTS opfcmtopic");
        execNonQuery("DROP TABLE IF EXISTS opruntext");
        Log("dropDatabase", "DROP TABLE IF EXISTS opruntext");
        execNonQuery("DROP TABLE IF EXISTS opschoolnews");
        Log("dropDatabase", "DROP TABLE IF EXISTS opschoolnews");
        execNonQuery("DROP TABLE IF EXISTS opjsnews");
        Log("dropDatabase", "DROP TABLE IF EXISTS opjsnews");
        execNonQuery("DROP TABLE IF EXISTS opnotifmessage");
        Log("dropDatabase", "DROP TABLE IF EXISTS opnotifmessage");
        execNonQuery("DROP TABLE IF EXISTS opschoolinfo");
        Log("dropDatabase", "DROP TABLE IF EXISTS opschoolinfo");
        execNonQuery("DROP TABLE IF EXISTS opcbecache");
        Log("dropDatabase", "DROP TABLE IF EXISTS opcbecache");
        execNonQuery("DROP TABLE IF EXISTS opjsoncache");
        Log("dropDatabase", "DROP TABLE IF EXISTS opjsoncache");

        execNonQuery("DROP TABLE IF EXISTS opuseraccess");
        Log("dropDatabase", "DROP TABLE IF EXISTS opuseraccess");
        execNonQuery("DROP TABLE IF EXISTS operrorlog");
        Log("dropDatabase", "DROP TABLE IF EXISTS operrorlog");
        execNonQuery("DROP TABLE IF EXISTS opgenerallog");
        Log("dropDatabase", "DROP TABLE IF EXISTS opgenerallog");
    }

    /**
     * Each block counts sqlite_master rows whose tbl_name is the table and creates the table plus
     * its indexes only when the count is 0. The migration blocks after opcbecache then add columns
     * to tables created above. They rely on those tables existing, so the create blocks must stay
     * ahead of them.
     */
    private static void prepareDatabase()
    {
        // Reused by every existence check below; each check overwrites it before the value is
        // read.
        int count = 0;

        //Preparing Intent Data Structure
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opintentdata'");
        // sqlite_master holds index rows whose tbl_name is the owning table, so a table with one
        // index counts 2 here. Only the zero case matters.
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opintentdata'");
        // Zero means the table does not exist. Its indexes are created in the same branch, so an
        // existing table never has missing indexes re-checked.
        if (count == 0) {
            // None of these tables declares a primary key or unique index, so the schema allows
            // duplicate rows; preventing them is left to the writers.
            execNonQuery("CREATE TABLE opintentdata (" +
                    "identity VARCHAR(50) NOT NULL, intentid VARCHAR(10) NOT NULL, tdata TEXT, bdata BLOB)");
            Log("prepareDatabase",
                    "CREATE TABLE opintentdata (" +
                    "identity VARCHAR(50) NOT NULL, intentid VARCHAR(10) NOT NULL, tdata TEXT, bdata BLOB)");
        }


        //Preparing opschoollist Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opschoollist'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opschoollist'");
        if (count == 0) {
            // Every column is NOT NULL with no default, so inserts must supply all sixteen values.
            // Columns added later by the migration below are nullable.
            execNonQuery("CREATE TABLE opschoollist (" +
                    "schoolid VARCHAR(10) NOT NULL, " +
                    " schoolfullname VARCHAR(500) NOT NULL, " +
                    " schoolname VARCHAR(255) NOT NULL, " +
                    " groupid VARCHAR(10) NOT NULL, " +
                    " groupname VARCHAR(255) NOT NULL, " +
                    " jsserveraddr VARCHAR(100) NOT NULL, " +
                    " jsserverport VARCHAR(10) NOT NULL, " +
                    " jsschooldataaddr VARCHAR(100) NOT NULL, " +
                    " jsschooldataport VARCHAR(10) NOT NULL, " +
                    " logosquare TEXT NOT NULL, " +
                    " logobox TEXT NOT NULL, " +
                    " location VARCHAR(255) NOT NULL, " +
                    " city VARCHAR(100) NOT NULL, " +
                    " province VARCHAR(100) NOT NULL, " +
                    " clienttype VARCHAR(2) NOT NULL, " +
                    " clientusage VARCHAR(2) NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opschoollist (" +
                    "schoolid VARCHAR(10) NOT NULL, " +
                    " schoolfullname VARCHAR(500) NOT NULL, " +
                    " schoolname VARCHAR(255) NOT NULL, " +
                    " groupid VARCHAR(10) NOT NULL, " +
                    " groupname VARCHAR(255) NOT NULL, " +
                    " jsserveraddr VARCHAR(100) NOT NULL, " +
                    " jsserverport VARCHAR(10) NOT NULL, " +
                    " jsschooldataaddr VARCHAR(100) NOT NULL, " +
                    " jsschooldataport VARCHAR(10) NOT NULL, " +
                    " logosquare TEXT NOT NULL, " +
                    " logobox TEXT NOT NULL, " +
                    " location VARCHAR(255) NOT NULL, " +
                    " city VARCHAR(100) NOT NULL, " +
                    " province VARCHAR(100) NOT NULL, " +
                    " clienttype VARCHAR(2) NOT NULL, " +
                    " clientusage VARCHAR(2) NOT NULL" +
                    ")");

            // Non-unique index on schoolid, for lookups of a single school row.
            execNonQuery("CREATE INDEX ix_opschoollist ON opschoollist(schoolid)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opschoollist ON opschoollist(schoolid)");
        }


        //Preparing opuserlist Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opuserlist'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opuserlist'");
        if (count == 0) {
            // regts is declared DATETIME, but SQLite stores whatever the writer provides; the
            // declared type only sets the column affinity.
            execNonQuery("CREATE TABLE opuserlist (" +
                    "jibasid VARCHAR(100) NOT NULL, " +
                    " userid VARCHAR(100) NOT NULL, " +
                    " userpin VARCHAR(10) NOT NULL, " +
                    " username VARCHAR(255) NOT NULL, " +
                    " usercol VARCHAR(5) NOT NULL, " +
                    " usertype VARCHAR(1) NOT NULL, " +
                    " useractive INT NOT NULL, " +
                    " loggedin INT NOT NULL, " +
                    " foto TEXT NOT NULL, " +
                    " fotomd5 VARCHAR(255) NOT NULL, " +
                    " idkelas VARCHAR(5) NOT NULL, " +
                    " kelas VARCHAR(100) NOT NULL, " +
                    " idtingkat VARCHAR(5) NOT NULL, " +
                    " tingkat VARCHAR(100) NOT NULL, " +
                    " idangkatan VARCHAR(5) NOT NULL, " +
                    " angkatan VARCHAR(100) NOT NULL, " +
                    " iddepartemen VARCHAR(5) NOT NULL, " +
                    " departemen VARCHAR(100) NOT NULL, " +
                    " schoolid VARCHAR(10) NOT NULL, " +
                    " selected INT NOT NULL, " +
                    " regts DATETIME NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opuserlist (" +
                    "jibasid VARCHAR(100) NOT NULL, " +
                    " userid VARCHAR(100) NOT NULL, " +
                    " userpin VARCHAR(10) NOT NULL, " +
                    " username VARCHAR(255) NOT NULL, " +
                    " usercol VARCHAR(5) NOT NULL, " +
                    " usertype VARCHAR(1) NOT NULL, " +
                    " useractive INT NOT NULL, " +
                    " loggedin INT NOT NULL, " +
                    " foto TEXT NOT NULL, " +
                    " fotomd5 VARCHAR(255) NOT NULL, " +
                    " idkelas VARCHAR(5) NOT NULL, " +
                    " kelas VARCHAR(100) NOT NULL, " +
                    " idtingkat VARCHAR(5) NOT NULL, " +
                    " tingkat VARCHAR(100) NOT NULL, " +
                    " idangkatan VARCHAR(5) NOT NULL, " +
                    " angkatan VARCHAR(100) NOT NULL, " +
                    " iddepartemen VARCHAR(5) NOT NULL, " +
                    " departemen VARCHAR(100) NOT NULL, " +
                    " schoolid VARCHAR(10) NOT NULL, " +
                    " selected INT NOT NULL, " +
                    " regts DATETIME NOT NULL" +
                    ")");

            // SQLite can use a composite index for any leftmost prefix of its columns. So this one
            // serves filters on jibasid, on jibasid plus userid, and so on, but not on schoolid
            // alone.
            execNonQuery("CREATE INDEX ix_opuserlist ON opuserlist(jibasid, userid, schoolid, selected, loggedin)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opuserlist ON opuserlist(jibasid, userid, schoolid, selected, loggedin)");

            // A second index over the department, batch, level and class columns, again usable for
            // leftmost prefixes such as iddepartemen alone.
            execNonQuery("CREATE INDEX ix_opuserlist2 ON opuserlist(iddepartemen, idangkatan, idtingkat, idkelas)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opuserlist2 ON opuserlist(iddepartemen, idangkatan, idtingkat, idkelas)");
        }


        //Preparing opdevid Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opdevid'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opdevid'");
        if (count == 0) {
            // opdevid and opdevtoken are single-column tables with no index.
            execNonQuery("CREATE TABLE opdevid (" +
                    "identity VARCHAR(20) NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opdevid (" +
                    "identity VARCHAR(20) NOT NULL" +
                    ")");
        }


        //Preparing opdevtoken Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opdevtoken'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opdevtoken'");
        if (count == 0) {
            execNonQuery("CREATE TABLE opdevtoken (" +
                    "token VARCHAR(255) NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opdevtoken (" +
                    "token VARCHAR(255) NOT NULL" +
                    ")");
        }


        //Preparing opjsuserinfo Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opjsuserinfo'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opjsuserinfo'");
        if (count == 0) {
            // No column is indexed except deviceid, which gets the index below.
            execNonQuery("CREATE TABLE opjsuserinfo (" +
                    "userid VARCHAR(20) NOT NULL, " +
                    " username VARCHAR(255) NOT NULL, " +
                    " usernik VARCHAR(25) NOT NULL, " +
                    " userphone VARCHAR(15) NOT NULL, " +
                    " useremail VARCHAR(255) NOT NULL, " +
                    " userrole INT NOT NULL, " +
                    " userbday DATETIME NOT NULL, " +
                    " deviceid VARCHAR(20) NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opjsuserinfo (" +
                    "userid VARCHAR(20) NOT NULL, " +
                    " username VARCHAR(255) NOT NULL, " +
                    " usernik VARCHAR(25) NOT NULL, " +
                    " userphone VARCHAR(15) NOT NULL, " +
                    " useremail VARCHAR(255) NOT NULL, " +
                    " userrole INT NOT NULL, " +
                    " userbday DATETIME NOT NULL, " +
                    " deviceid VARCHAR(20) NOT NULL" +
                    ")");

            execNonQuery("CREATE INDEX ix_opjsuserinfo ON opjsuserinfo(deviceid)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opjsuserinfo ON opjsuserinfo(deviceid)");
        }


        //Preparing opappconf Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opappconf'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opappconf'");
        if (count == 0) {
            // Key/value table: config is the key and value is the stored setting. Duplicate keys
            // are possible because the index is not unique.
            execNonQuery("CREATE TABLE opappconf (" +
                    "config VARCHAR(20) NOT NULL, " +
                    " value VARCHAR(255) NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opappconf (" +
                    "config VARCHAR(20) NOT NULL, " +
                    " value VARCHAR(255) NOT NULL" +
                    ")");

            execNonQuery("CREATE INDEX ix_opappconf ON opappconf(config)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opappconf ON opappconf(config)");
        }


        //Preparing opfcmtopic Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opfcmtopic'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opfcmtopic'");
        if (count == 0) {
            // active is an INT column with no CHECK constraint, so any integer is accepted.
            execNonQuery("CREATE TABLE opfcmtopic (" +
                    "topicid VARCHAR(100) NOT NULL, " +
                    " topicname VARCHAR(255) NOT NULL, " +
                    "active INT NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opfcmtopic (" +
                    "topicid VARCHAR(100) NOT NULL, " +
                    " topicname VARCHAR(255) NOT NULL, " +
                    "active INT NOT NULL" +
                    ")");

            execNonQuery("CREATE INDEX ix_opfcmtopic ON opfcmtopic(topicid)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opfcmtopic ON opfcmtopic(topicid)");
        }


        //Preparing opruntext Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opruntext'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opruntext'");
        if (count == 0)
        {
            // urutan is an INT column; datats and datastate also appear in opschoolnews, and the
            // index below covers datats.
            execNonQuery("CREATE TABLE opruntext (" +
                    "schoolid VARCHAR(10) NOT NULL, " +
                    " idruntext VARCHAR(15) NOT NULL, " +
                    " runtext VARCHAR(255) NOT NULL, " +
                    " urutan INT NOT NULL, " +
                    " datats DATETIME NOT NULL, " +
                    " datastate VARCHAR(2) NOT NULL" +
                    ")");
            Log("prepareDatabase",
                "CREATE TABLE opruntext (" +
                    "schoolid VARCHAR(10) NOT NULL, " +
                    " idruntext VARCHAR(15) NOT NULL, " +
                    " runtext VARCHAR(255) NOT NULL, " +
                    " urutan INT NOT NULL, " +
                    " datats DATETIME NOT NULL, " +
                    " datastate VARCHAR(2) NOT NULL" +
                    ")");

            execNonQuery("CREATE INDEX ix_opruntext ON opruntext(schoolid, idruntext, datats)");
            Log("prepareDatabase",
                "CREATE INDEX ix_opruntext ON opruntext(schoolid, idruntext, datats)");
        }


        //Preparing opschoolnews Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opschoolnews'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opschoolnews'");
        if (count == 0)
        {
            // The target column is not in this definition. The migration below adds it on fresh
            // installs as well as upgrades.
            execNonQuery("CREATE TABLE opschoolnews ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " idberita VARCHAR(15) NOT NULL, " +
                    " judul VARCHAR(255) NOT NULL, " +
                    " deskripsi VARCHAR(2000) NOT NULL, " +
                    " berita TEXT NOT NULL, " +
                    " tgltayang DATETIME NOT NULL, " +
                    " namapenulis VARCHAR(255) NOT NULL, " +
                    " namatarget VARCHAR(255) NOT NULL, " +
                    " datats DATETIME NOT NULL, " +
                    " datastate VARCHAR(2) NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opschoolnews ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " idberita VARCHAR(15) NOT NULL, " +
                    " judul VARCHAR(255) NOT NULL, " +
                    " deskripsi VARCHAR(2000) NOT NULL, " +
                    " berita TEXT NOT NULL, " +
                    " tgltayang DATETIME NOT NULL, " +
                    " namapenulis VARCHAR(255) NOT NULL, " +
                    " namatarget VARCHAR(255) NOT NULL, " +
                    " datats DATETIME NOT NULL, " +
                    " datastate VARCHAR(2) NOT NULL" +
                    ")");

            execNonQuery("CREATE INDEX ix_opschoolnews ON opschoolnews(jibasid, idberita, datats)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opschoolnews ON opschoolnews(jibasid, idberita, datats)");
        }


        //Preparing opnotifmessage Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opnotifmessage'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opnotifmessage'");
        if (count == 0)
        {
            // The title column is not created here. The migration below always adds it, so a fresh
            // table and an upgraded one both end with title.
            execNonQuery("CREATE TABLE opnotifmessage ( " +
                    " idnotif INT NOT NULL, " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " message VARCHAR(1000) NOT NULL, " +
                    " notifdate DATETIME NOT NULL" +
                    ") ");
            Log("prepareDatabase",
                    "CREATE TABLE opnotifmessage ( " +
                    " idnotif INT NOT NULL, " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " message VARCHAR(1000) NOT NULL, " +
                    " notifdate DATETIME NOT NULL" +
                    ") ");

            execNonQuery("CREATE INDEX ix_opnotifmessage ON opnotifmessage(idnotif, jibasid, notifdate)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opnotifmessage ON opnotifmessage(idnotif, jibasid, notifdate)");
        }


        //Preparing opschoolinfo Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opschoolinfo'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opschoolinfo'");
        if (count == 0)
        {
            // The index below makes (schoolid, section) the lookup path for a content blob.
            execNonQuery("CREATE TABLE opschoolinfo (" +
                    "schoolid VARCHAR(10) NOT NULL, " +
                    " section VARCHAR(10) NOT NULL, " +
                    " content TEXT NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opschoolinfo (" +
                    "schoolid VARCHAR(10) NOT NULL, " +
                    " section VARCHAR(10) NOT NULL, " +
                    " content TEXT NOT NULL" +
                    ")");

            execNonQuery("CREATE INDEX ix_opschoolinfo ON opschoolinfo(schoolid, section)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opschoolinfo ON opschoolinfo(schoolid, section)");
        }


        //Preparing opjsnews Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opjsnews'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opjsnews'");
        if (count == 0)
        {
            // The index leads with datats, so it serves filters on datats or on datats plus
            // tanggal, but not on tanggal alone.
            execNonQuery("CREATE TABLE opjsnews ( " +
                    " id INT NOT NULL, " +
                    " berita TEXT NOT NULL, " +
                    " tanggal DATETIME NOT NULL, " +
                    " datats DATETIME NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opjsnews ( " +
                    " id INT NOT NULL, " +
                    " berita TEXT NOT NULL, " +
                    " tanggal DATETIME NOT NULL, " +
                    " datats DATETIME NOT NULL" +
                    ")");

            execNonQuery("CREATE INDEX ix_opjsnews ON opjsnews(datats, tanggal)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opjsnews ON opjsnews(datats, tanggal)");
        }


        //Preparing opcbecache Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opcbecache'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opcbecache'");
        if (count == 0)
        {
            // The four-column index below matches the lookup by jibasid, idujianserta, idsoal and
            // jenisdata; the data column itself is not indexed.
            execNonQuery("CREATE TABLE opcbecache ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " idujianserta INT NOT NULL, " +
                    " idsoal INT NOT NULL, " +
                    " jenisdata INT NOT NULL, " +
                    " data TEXT NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opcbecache ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " idujianserta INT NOT NULL, " +
                    " idsoal INT NOT NULL, " +
                    " jenisdata INT NOT NULL, " +
                    " data TEXT NOT NULL" +
                    ")");

            execNonQuery("CREATE INDEX ix_opcbecache ON opcbecache(jibasid, idujianserta, idsoal, jenisdata)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opcbecache ON opcbecache(jibasid, idujianserta, idsoal, jenisdata)");
        }


        //Notif message add title
        if (!isColumnExist("opnotifmessage", "title"))
        {
            // The new column has no default, so rows that already exist get NULL for title.
            // execIgnore keeps preparation going if this ALTER fails.
            String query = "ALTER TABLE opnotifmessage ADD title VARCHAR(100)";
            execIgnore(query);
            Log("prepareDatabase", query);

            // This DROP has no IF EXISTS; execIgnore absorbs the error when the index is missing.
            execIgnore("DROP INDEX ix_opnotifmessage");
            Log("prepareDatabase", "DROP INDEX ix_opnotifmessage");

            // This recreate goes through execNonQuery, so if the old index were still present, the
            // CREATE would throw out of prepareDatabase and out of connect.
            execNonQuery("CREATE INDEX ix_opnotifmessage ON opnotifmessage(idnotif, jibasid, title, notifdate)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opnotifmessage ON opnotifmessage(idnotif, jibasid, title, notifdate)");
        }

        //School news add target
        if (!isColumnExist("opschoolnews", "target"))
        {
            // Runs whenever opschoolnews lacks target, including right after the create block
            // above on a fresh install.
            String query = "ALTER TABLE opschoolnews ADD target VARCHAR(10)";
            execIgnore(query);
            Log("prepareDatabase", query);

            execIgnore("DROP INDEX ix_opschoolnews");
            Log("prepareDatabase", "DROP INDEX ix_opschoolnews");

            // The rebuilt index appends target and namatarget to the original three columns,
            // keeping jibasid as its leading column.
            execNonQuery("CREATE INDEX ix_opschoolnews ON opschoolnews(jibasid, idberita, datats, target, namatarget)");
            Log("prepareDatabase", "CREATE INDEX ix_opschoolnews ON opschoolnews(jibasid, idberita, datats, target, namatarget)");

            // This UPDATE has no WHERE, so every existing news row gets these values, and
            // namatarget is overwritten as well as target filled. On a fresh install the table is
            // empty and no rows change.
            query = "UPDATE opschoolnews SET target = 'BS00', namatarget = 'Berita Sekolah'";
            execNonQuery(query);
            Log("prepareDatabase", query);
        }

        //Preparing opjsoncache Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opjsoncache'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opjsoncache'");
        if (count == 0)
        {
            // Unlike the tables above, datats has a default. Inserts may omit it, and SQLite fills
            // in CURRENT_TIMESTAMP as UTC text in the form YYYY-MM-DD HH:MM:SS.
            execNonQuery("CREATE TABLE opjsoncache ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " data VARCHAR(50) NOT NULL, " +
                    " section VARCHAR(50) NOT NULL, " +
                    " json TEXT NOT NULL, " +
                    "datats DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opjsoncache ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " data VARCHAR(50) NOT NULL, " +
                    " section VARCHAR(50) NOT NULL, " +
                    " json TEXT NOT NULL, " +
                    "datats DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP" +
                    ")");

            // Index on (jibasid, data, section), which matches a lookup of one cached JSON entry.
            execNonQuery("CREATE INDEX ix_opjsoncache ON opjsoncache(jibasid, data, section)");
            Log("prepareDatabase", "CREATE INDEX ix_opjsoncache ON opjsoncache(jibasid, data, section)");
        }


        //Add column appver and tracking rev table operation
        if (!isColumnExist("opuserlist", "appver"))
        {
            // Only appver is checked, but three columns are added. If appver exists, none of the
            // three ALTERs run. If appver fails while the others succeed, the next start retries
            // all three, and execIgnore absorbs the errors for columns that already exist.
            String query = "ALTER TABLE opuserlist ADD appver VARCHAR(25)";
            execIgnore(query);
            Log("prepareDatabase", query);

            query = "ALTER TABLE opuserlist ADD appvername VARCHAR(25)";
            execIgnore(query);
            Log("prepareDatabase", query);

            query = "ALTER TABLE opuserlist ADD appbuildnum VARCHAR(25)";
            execIgnore(query);
            Log("prepareDatabase", query);

            // Fills the three new columns for every existing user row. On a fresh install
            // opuserlist is empty, so new rows must supply their own values or keep NULL.
            query = "UPDATE opuserlist SET appver='1.1', appvername='1.1-rev1', appbuildnum='3220'";
            execIgnore(query);
            Log("prepareDatabase", query);
        }

        //Add column js addr and port for pgserver
        if (!isColumnExist("opschoollist", "jspgserveraddr"))
        {
            // Same pattern as the appver block: one guard column, two ALTERs run through
            // execIgnore, then a back-fill.
            String query = "ALTER TABLE opschoollist ADD jspgserveraddr VARCHAR(100)";
            execIgnore(query);
            Log("prepareDatabase", query);

            query = "ALTER TABLE opschoollist ADD jspgserverport VARCHAR(10)";
            execIgnore(query);
            Log("prepareDatabase", query);

            // Gives every existing school row a non-NULL value in both new columns. Rows inserted
            // later get NULL unless the writer sets them.
            query = "UPDATE opschoollist SET jspgserveraddr='', jspgserverport=''";
            execIgnore(query);
            Log("prepareDatabase", query);
        }


        //Preparing opuseraccess Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opuseraccess'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opuseraccess'");
        if (count == 0)
        {
            // Three wide VARCHAR(2000) columns per jibasid. SQLite does not enforce the declared
            // length, so longer text is still stored.
            execNonQuery("CREATE TABLE opuseraccess ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " clientservice VARCHAR(2000) NOT NULL, " +
                    " useraccess VARCHAR(2000) NOT NULL, " +
                    " license VARCHAR(2000) NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opuseraccess ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " clientservice VARCHAR(2000) NOT NULL, " +
                    " useraccess VARCHAR(2000) NOT NULL, " +
                    " license VARCHAR(2000) NOT NULL" +
                    ")");

            execNonQuery("CREATE INDEX ix_opuseraccess ON opuseraccess(jibasid)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opuseraccess ON opuseraccess(jibasid)");
        }


        //Preparing operrorlog Table
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'operrorlog'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'operrorlog'");
        if (count == 0)
        {
            // tanggal defaults to CURRENT_TIMESTAMP, so writers may omit it. The index on
            // (jibasid, tanggal) serves per-user, time-ordered reads.
            execNonQuery("CREATE TABLE operrorlog ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " tanggal DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                    " sumber VARCHAR(255) NOT NULL, " +
                    " pesan VARCHAR(255) NOT NULL, " +
                    " rincian TEXT NOT NULL, " +
                    " kode VARCHAR(10) NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE operrorlog ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " tanggal DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                    " sumber VARCHAR(255) NOT NULL, " +
                    " pesan VARCHAR(255) NOT NULL, " +
                    " rincian TEXT NOT NULL, " +
                    " kode VARCHAR(10) NOT NULL" +
                    ")");

            execNonQuery("CREATE INDEX ix_operrorlog ON operrorlog(jibasid, tanggal)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_operrorlog ON operrorlog(jibasid, tanggal)");
        }


        //Preparing opgenerallog
        count = execScalarInt("SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opgenerallog'");
        Log("prepareDatabase", "SELECT COUNT(*) FROM sqlite_master WHERE tbl_name = 'opgenerallog'");
        if (count == 0)
        {
            // Same defaulted tanggal as operrorlog. The five-column index leads with jibasid and
            // tanggal, so it helps only queries that filter on jibasid first.
            execNonQuery("CREATE TABLE opgenerallog ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " tanggal DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                    " kategori VARCHAR(10) NOT NULL, " +
                    " subkategori VARCHAR(10) NOT NULL, " +
                    " iddata VARCHAR(10) NOT NULL, " +
                    " data TEXT NOT NULL" +
                    ")");
            Log("prepareDatabase",
                    "CREATE TABLE opgenerallog ( " +
                    " jibasid VARCHAR(100) NOT NULL, " +
                    " tanggal DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                    " kategori VARCHAR(10) NOT NULL, " +
                    " subkategori VARCHAR(10) NOT NULL, " +
                    " iddata VARCHAR(10) NOT NULL, " +
                    " data TEXT NOT NULL" +
                    ")");

            execNonQuery("CREATE INDEX ix_opgenerallog ON opgenerallog(jibasid, tanggal, kategori, subkategori, iddata)");
            Log("prepareDatabase",
                    "CREATE INDEX ix_opgenerallog ON opgenerallog(jibasid, tanggal, kategori, subkategori, iddata)");
        }
    }

    /**
     * Reports whether the table has the named column by reading the result-set column names. Any
     * failure, including a missing table, yields false, so a migration block would then run its
     * ALTERs through execIgnore.
     */
    private static boolean isColumnExist(String table, String column)
    {
        boolean isExist = false;
        Cursor cursor = null;

        try
        {
            // Column names are known even when the table has no rows, so LIMIT 1 is enough. The
            // table name is concatenated, so callers must pass a literal name, as prepareDatabase
            // does.
            String query = "SELECT * FROM " + table + " LIMIT 1";
            cursor = _conn.rawQuery(query, null);

            // getColumnIndex returns -1 when no result column has that name; that is the only case
            // that leaves isExist false without an exception.
            int colIndex = cursor.getColumnIndex(column);
            if (colIndex != -1) {
                isExist = true;
            }
        }
        catch (Exception ex) {
            //dont do anything! it means we didnt get any exist column
        }
        finally
        {
            // The cursor is closed on every path, and any error from close is ignored so it cannot
            // override the result.
            if (cursor != null)
            {
                try {
                    cursor.close();
                } catch (Exception ex1) {}
            }
        }

        return isExist;
    }

    /**
     * Inside this class, the unqualified call Log(...) resolves to this method. Log.d below names
     * the imported android.util.Log class, because types and methods use separate namespaces.
     */
    private static void Log(String funcName, String querySql)
    {
        // The tag is "#JS_" plus the caller's name. For example, Log("prepareDatabase", sql) logs
        // at debug level under "#JS_prepareDatabase".
        Log.d("#JS_" + funcName, querySql);
    }
}
