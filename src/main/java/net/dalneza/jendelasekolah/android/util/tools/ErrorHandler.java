/*
 * Central error reporting. Every method writes the message to Logcat under a tag starting with
 * "#JS_", adds the full stack trace when an exception is given, and stores the error through
 * FileLogger.logError. The Inform variants also tell the user, by a Toast, a "sorry" box or an
 * error box.
 */
package net.dalneza.jendelasekolah.android.util.tools;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorHandler
{
    /**
     * Only logs and shows the user nothing. Unlike the Inform variants, the stored message is not
     * extended with ex.getMessage().
     */
    public static void Log(String className, String message, Exception ex)
    {
        Log.d("#JS_" + className, message);
        if (ex != null)
            Log.d("#JS_" + "ErrorHandler_", getStackTrace(ex));

        FileLogger.logError(className, message, ex);
    }

    public static void InformToast(Context context, String className, String message, Exception ex)
    {
        Log.d("#JS_" + className, message);
        if (ex != null)
        {
            Log.d("#JS_" + "ERROR_" + className, getStackTrace(ex));
            // The stored message gets the exception's own message appended on a new line. The
            // Toast still shows only the original message.
            FileLogger.logError(className, message + "\n" + ex.getMessage(), ex);
        }
        else
        {
            FileLogger.logError(className, message, ex);
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void InformBoxSorry(Context context, String className, String message, Exception ex)
    {
        Log.d("#JS_" + className, message);
        if (ex != null)
        {
            Log.d("#JS_" + "ERROR_" + className, getStackTrace(ex));
            FileLogger.logError(className, message + "\n" + ex.getMessage(), ex);
        }
        else
        {
            FileLogger.logError(className, message, ex);
        }
        Box.Sorry(context, message);
    }

    public static void InformBox(Context context, String className, String message, Exception ex)
    {
        Log.d("#JS_" + className, message);
        if (ex != null)
        {
            Log.d("#JS_" + className, getStackTrace(ex));
            FileLogger.logError(className, message + "\n" + ex.getMessage(), ex);
        }
        else
        {
            FileLogger.logError(className, message, ex);
        }
        Box.Error(context, message);
    }

    /**
     * Returns "" for null. Otherwise it returns the full printStackTrace text, including causes,
     * unlike FileLogger.getStackTrace, which keeps only the app's own frames.
     */
    public static String getStackTrace(Exception ex)
    {
        String stacktrace = "";
        if (ex == null)
            return stacktrace;

        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            pw.close();
            sw.close();
            stacktrace = sw.toString();
        }
        catch (Exception e)
        {
            // ignore
        }

        return stacktrace;
    }
}
