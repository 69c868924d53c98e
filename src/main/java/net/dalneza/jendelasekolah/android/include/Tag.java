/*
 * Shared constants: a camera request code, string identity tags for the camera and seven report
 * slots, and the local database name.
 */
package net.dalneza.jendelasekolah.android.include;

public class Tag {
    public static final int REQUEST_CAMERA = 10110;

    /**
     * Unlike REQUEST_CAMERA and DB_NAME, these tags are not final, so any code can reassign them
     * at runtime.
     */
    public static String CAMERA_IDENTITY = "CAMERAEZ";
    public static String REPORT_IDENTITY_1 = "RPT1";
    public static String REPORT_IDENTITY_2 = "RPT2";
    public static String REPORT_IDENTITY_3 = "RPT3";
    public static String REPORT_IDENTITY_4 = "RPT4";
    public static String REPORT_IDENTITY_5 = "RPT5";
    public static String REPORT_IDENTITY_6 = "RPT6";
    public static String REPORT_IDENTITY_7 = "RPT7";

    public static final String DB_NAME = "dbjs";
}
