/*
 * Holds global settings and permission flags. initialize only forwards to Env.initialize, which
 * fills the environment fields once per process.
 */
package net.dalneza.jendelasekolah.android.include;

import android.content.Context;

public class Config {

    public static AppInfo AppInfo;
    public static Env Environment;
    public static boolean ExternalStorageAccess;
    public static boolean PostNotificationAccess;
    public static boolean CameraAccess;

    public static int StartYear = 2019;

    /**
     * Read by AppRuntime.IsAllowedFetchData as the minimum gap between two fetches.
     */
    public static final long LastTimeFetch_AllowedMinRange = 5 * 1000; // 5 seconds

    public static void initialize(Context context) {
        Env.initialize(context);
    }
}
