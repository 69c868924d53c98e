/*
 * Records diagnostic text in two places. logError inserts a row into the operrorlog SQLite table,
 * while logMessage appends to a maintenance.txt file that readLogFile returns whole. The file is
 * found on first use and cached in _fileLog; a jbsop folder on the SD card is preferred, with
 * Env.BaseDir as the fallback. File writes happen only when Config.ExternalStorageAccess is set,
 * and the file is emptied once it passes 250000 bytes. The logging and reading methods catch their
 * own failures instead of throwing.
 */
package net.dalneza.jendelasekolah.android.util.tools;

import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Config;
import net.dalneza.jendelasekolah.android.include.Env;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;

public class FileLogger
{
    /**
     * Null until a read or write first finds the file. If finding it fails, every later call tries
     * again.
     */
    private static File _fileLog;

    public static void logMessage(String tag, String message)
    {
        logToFile(tag, message, null);
    }

    /**
     * Errors go only to the database, never to the maintenance file; logMessage is the file path.
     */
    public static void logError(String tag, String message, Exception ex)
    {
        logToDb(tag, message, ex);
    }

    /**
     * Creates the SD card folder when it is missing. If that fails, or there is no SD card, the
     * file goes in Env.BaseDir. Only builds the File path and does not create the file. Returns
     * null only when an exception is thrown.
     */
    private static File getMaintenanceFile()
    {
        try
        {
            File dir = null;

            if (Env.IsSdCardExist)
            {
                dir = new File(Env.SdCardPath + "/jbsop");
                if (!dir.exists())
                {
                    if (!dir.mkdir())
                    {
                        dir = null;
                    }
                }
            }

            if (dir == null)
            {
                dir = new File(Env.BaseDir);
            }

            if (dir == null)
                return null;

            return new File(dir, "maintenance.txt");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Requires _fileLog to be set. Opening a PrintWriter on the file cuts it to zero length, so
     * once the log exceeds 250000 bytes all earlier entries are discarded.
     */
    private static void checkLogSize() throws FileNotFoundException
    {
        long fsize = _fileLog.length();
        if(fsize > 250000)
        {
            PrintWriter writer = new PrintWriter(_fileLog);
            writer.write("");
            writer.close();
        }
    }

    /**
     * "--EMPTY--" means no file could be found or the file does not exist yet. Lines are rejoined
     * with "\n" whatever their original endings were. Read errors come back as text, not as
     * exceptions.
     */
    public static String readLogFile()
    {
        BufferedReader reader = null;
        FileReader fileReader = null;

        try
        {
            if (_fileLog == null)
                _fileLog = getMaintenanceFile();

            if (_fileLog == null)
                return "--EMPTY--";

            if (!_fileLog.exists())
                return "--EMPTY--";

            StringBuilder text = new StringBuilder();

            fileReader = new FileReader(_fileLog);
            reader = new BufferedReader(fileReader);
            String line;

            while ((line = reader.readLine()) != null)
            {
                text.append(line + "\n");
            }
            return text.toString();
        }
        catch (Exception e)
        {
            return "ERROR READING FILE LOG!\n" + e.getMessage();
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
                if (fileReader != null)
                    fileReader.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    /**
     * The rincian column gets either a one-line banner or a timestamped header followed by the
     * app-only stack trace. The jibasid column comes from the current student session. bindString
     * rejects null, so a missing session, tag or message makes the insert fail, and that entry is
     * lost after its stack trace is printed.
     */
    private static void logToDb(String tag, String message, Exception ex)
    {
        try
        {
            String text;
            // Without an exception the text reads "-------- tag time at message --------". With
            // one, it reads "time [tag]: message" followed by the filtered frames.
            if (ex == null)
                text = String.format("-------- %s %s at %s --------", tag, DateUtil.currentDateTime(), message);
            else
            {
                text = String.format("%s [%s]: %s", DateUtil.currentDateTime(), tag, message) + "\n";
                text += getStackTrace(ex);
            }

            SQLiteStatement insert =
                    DbManager.getConnection().compileStatement("INSERT INTO operrorlog (jibasid, sumber, pesan, rincian, kode) VALUES (?, ?, ?, ?, ?)");

            try
            {
                insert.bindString(1, AppRuntime.StudentSession.DalnezaId);
                insert.bindString(2, tag);
                insert.bindString(3, message);
                insert.bindString(4, text);
                insert.bindString(5, "");
                insert.executeInsert();
            }
            finally
            {
                // Closing in finally releases the compiled statement even when a bind or the
                // insert throws.
                insert.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void logToFile(String tag, String message, Exception ex)
    {
        try
        {
            // Nothing is written to the file unless Config allows external storage access.
            if (!Config.ExternalStorageAccess)
                return;

            if (_fileLog == null)
                _fileLog = getMaintenanceFile();

            if (_fileLog == null)
                return;

            // The size check runs before appending, so the file can pass the limit by up to one
            // entry before it is emptied on the next write.
            checkLogSize();

            String text;
            if (ex == null)
                text = String.format("-------- %s %s at %s --------", tag, DateUtil.currentDateTime(), message);
            else
            {
                text = String.format("%s [%s]: %s", DateUtil.currentDateTime(), tag, message) + "\n";
                text += getStackTrace(ex);
            }

            // Opens in append mode and closes right after writing, so each entry reaches the file
            // at once, followed by a separator line.
            BufferedWriter bw = new BufferedWriter(new FileWriter(_fileLog, true));
            bw.append(text + "\n");
            bw.append("------------------\n");
            bw.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only frames from the app's own package, with the package prefix removed. For example
     * "net.dalneza.jendelasekolah.android.util.tools.Box.Sorry(Box.java:368)" becomes "[*]
     * android.util.tools.Box.Sorry (Box.java:368)". Causes are not included.
     */
    public static String getStackTrace(final Throwable throwable)
    {
        final StringBuilder sb = new StringBuilder();
        // The throwable's toString, which gives its class and message, is always the first line,
        // even when no frame matches the package filter.
        sb.append(throwable.toString() + "\n");

        final StackTraceElement[] trace = throwable.getStackTrace();
        for (final StackTraceElement element : trace)
        {
            String line = element.toString();
            if (line.contains("net.dalneza.jendelasekolah."))
            {
                line = line.replace("net.dalneza.jendelasekolah.", "").replace("(", " (");
                line = "[*] " + line + "\n";
                sb.append(line);
            }
        }
        return sb.toString();
    }
}
