/*
 * Holds the app's type, version, build and compatibility strings, plus a minimum server build
 * number, as mutable public static fields with no logic.
 */
package net.dalneza.jendelasekolah.android.include;

public class AppInfo {
    public static String AppType = "JSANDROID";
    public static String AppVer = "3.5";
    public static String BuildDate = "20.AGT.2024";
    public static String BuildNumber = "3989";
    public static String AppPassword = "APP_PASSWORD_PLACEHOLDER";
    public static String CompatibilityVer = "1.1";
    public static String MinAppServerVersion = "3.0";
    public static int MinAppServerDevelBuildNumber = 3530;
}
