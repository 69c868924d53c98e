/*
 * Captures storage paths and device details from the Android platform. initialize fills the
 * storage fields only on its first call, so they reflect the state at that moment, such as whether
 * external storage was mounted then.
 */
package net.dalneza.jendelasekolah.android.include;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class Env {

    private static boolean _isInitialized = false;
    public static String BaseDir;
    public static boolean IsSdCardExist;
    public static boolean IsSdSupportedDevice;
    public static File SdCardPath;

    public static void initialize(Context context) {
        if (_isInitialized) return;

        BaseDir = context.getApplicationInfo().dataDir;
        IsSdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // True when the primary external storage can be removed, as reported by the platform.
        IsSdSupportedDevice = Environment.isExternalStorageRemovable();
        SdCardPath = Environment.getExternalStorageDirectory();

        _isInitialized = true;
    }

    public static String GetDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Manufacturer and model are joined with a space and upper-cased. For example, "abc" and
        // "z10" give "ABC Z10".
        return (manufacturer + " " + model).toUpperCase();
    }

    public static String GetAndroidVersion() {
        // Returns the release name followed by the API level in parentheses.
        return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }
}
