/*
 * Thin wrappers over Logcat debug output that build each tag from "#JS_" plus optional ids. The
 * static methods take the ids as arguments. An instance fixes the class and function names, so its
 * log calls use the tag "#JS_Class_func". The shared _isEnabled flag gates every method, and
 * nothing in this class changes it.
 */
package net.dalneza.jendelasekolah.android.util.tools;

import android.util.Log;

public class Logger
{
    private static boolean _isEnabled = true;
    private String _className;
    private String _funcName;

    public Logger(String className, String funcName)
    {
        _className = className;
        _funcName = funcName;
    }

    public static void Log(String message)
    {
        if (!_isEnabled)
            return;

        Log.d("#JS_", message);
    }

    public static void Log(String className, String message)
    {
        if (!_isEnabled)
            return;

        Log.d("#JS_" + className, message);
    }

    public static void Log(String comId, String className, String message)
    {
        if (!_isEnabled)
            return;

        Log.d("#JS_" + comId + "_" + className, message);
    }

    public void log(String message)
    {
        if (!_isEnabled)
            return;

        Log.d("#JS_" + _className + "_" + _funcName, message);
    }
}
