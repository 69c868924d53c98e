/*
 * Keeps process-wide state in static fields: screen size used to scale layout dimensions, session
 * and service objects, selection and cache slots, the device id and push token, and timestamps
 * that throttle repeated fetches. initialize needs an Activity and a reachable local database. It
 * measures the screen first, then loads or creates the device id, then loads the stored push
 * token. Until the screen is measured, ScreenWidth and ScreenHeight are 0.
 */
package net.dalneza.jendelasekolah.android.include;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.DisplayMetrics;
import android.view.Display;

import java.net.CookieManager;

import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.js.JsService;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.DeviceIdFactory;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class AppRuntime {

    /**
     * Reference layout size. Dimensions passed to adjustScreenWidth and adjustScreenHeight are
     * expressed against this size.
     */
    public static final int DefaultScreenWidth = 1080;
    public static final int DefaultScreenHeight = 2400;

    public static int ScreenWidth;
    public static int ScreenHeight;
    public static float DensityScale;

    public static Boolean StudentSchoolServerConnected = false;
    public static JsSessionInfo JsSession = new JsSessionInfo();
    public static StudentSessionInfo StudentSession;
    public static JsService JsService = new JsService();
    public static UserRight UserRight = new UserRight();
    public static OnlinePay OnlinePay = new OnlinePay();

    public static String SELECTED_VALUE_1 = "";
    public static String SELECTED_VALUE_2 = "";
    public static String SELECTED_VALUE_3 = "";
    public static String SELECTED_VALUE_4 = "";
    public static String SELECTED_VALUE_5 = "";
    public static String SELECTED_VALUE_6 = "";
    public static String SELECTED_VALUE_7 = "";
    public static String CACHE_ID_1;
    public static String CACHE_ID_2;
    public static String CACHE_ID_3;
    public static String CACHE_ID_4;
    public static String CACHE_ID_5;
    public static String CACHE_ID_6;
    public static String CACHE_ID_7;
    public static String DeviceId = "";
    public static String FcmRegToken = "";

    private static CookieManager _cookieManager = null;

    /**
     * All of these start at 0, so the first IsAllowedFetchData check on each one passes.
     */
    public static long LastTimeFetch_RunningText = 0;
    public static long LastTimeFetch_SchoolNews = 0;
    public static long LastTimeFetch_NotifMessage = 0;
    public static long LastTimeFetch_VerificationStatus = 0;
    public static long LastTimeFetch_JsNews = 0;
    public static long LastTimeFetch_InfoQuickPayment = 0;
    public static long LastTimeFetch_InfoPembayaran = 0;
    public static long LastTimeFetch_InfoBank = 0;

    public static boolean ResendFcmRegToken = false;
    public static boolean IsJsUserInfoSentToSchool = false;
    public static boolean SmsVerificationSent = false;
    public static boolean AlreadyCheckVersion = false;
    public static boolean AlreadyUpdateServerAddressInfo = false;

    /**
     * Example: a fetch three seconds ago gives a difference of about 3000, which is not above
     * 5000, so the method returns false. Eight seconds gives true.
     */
    public static boolean IsAllowedFetchData(long lastFetchTime) {
        return (System.currentTimeMillis() - lastFetchTime) > Config.LastTimeFetch_AllowedMinRange; // allow to fetch if greater than 5 seconds
    }

    /**
     * Created on the first call. Later calls return the same instance, so every user shares one
     * cookie store.
     */
    public static CookieManager getCookieManager() {
        if (_cookieManager == null) {
            _cookieManager = new CookieManager();
        }

        return _cookieManager;
    }

    private static void initializeScreenMeasure(Activity activity) {
        // Any exception is swallowed. ScreenWidth, ScreenHeight and DensityScale then keep their
        // earlier values, which are 0 on the first run.
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);

            ScreenWidth = metrics.widthPixels;
            ScreenHeight = metrics.heightPixels;
            // Density comes from the resources' display metrics, not from the real display metrics
            // read above.
            DensityScale = activity.getResources().getDisplayMetrics().density;

        } catch (Exception e) {
        }
    }

    public static int adjustScreenWidth(int width) {
        // An input equal to the reference width is returned unscaled, whatever the real screen
        // width is.
        if (width == DefaultScreenWidth) {
            return width;
        }

        // Example: on a 720-pixel-wide screen, 540 becomes 720 * 540 / 1080 = 360. Multiplying
        // before dividing keeps precision, and the integer division truncates any remainder.
        return (ScreenWidth * width) / DefaultScreenWidth;
    }

    public static int adjustScreenHeight(int height) {
        if (height == DefaultScreenHeight) {
            return height;
        }

        // Example: on a screen 1600 pixels high, 600 becomes 1600 * 600 / 2400 = 400.
        return (ScreenHeight * height) / DefaultScreenHeight;
    }

    private static void initializeDeviceId() {
        try {

            // An id that is already loaded is kept, so later calls do no database work.
            if (!DeviceId.equals("")) return;

            // A stored row means an id was saved on an earlier run. Only the first row is read.
            if (DbManager.execScalarInt("SELECT COUNT(*) FROM opdevid") > 0) {
                Cursor cursor = DbManager.getConnection().rawQuery("SELECT identity FROM opdevid", null);
                DbCursorReader rcursor = new DbCursorReader(cursor);
                if (rcursor.moveToFirst()) {
                    DeviceId = cursor.getString(0);
                }

                rcursor.close();
            } else {
                // With no stored row, a new id is generated and saved immediately, so later
                // launches read the same value instead of generating a new one. The statement is
                // closed even if the insert fails.
                DeviceId = DeviceIdFactory.generate();
                SQLiteStatement statement = DbManager.getConnection()
                        .compileStatement("INSERT INTO opdevid (identity) VALUES (?)");
                try {
                    statement.bindString(1, DeviceId);
                    statement.executeInsert();
                } finally {
                    statement.close();
                }
            }

        } catch (Exception e) {
            // Errors are only logged. DeviceId keeps whatever was assigned before the failure, and
            // initialize carries on.
            ErrorHandler.Log("AppRuntime_initializeDeviceId", e.getMessage(), e);
        }
    }

    private static void initializeDeviceToken() {
        try {

            if (!FcmRegToken.equals("")) return;

            // This method only reads. If the table has no row, FcmRegToken stays as it was, and
            // nothing here writes the token.
            if (DbManager.execScalarInt("SELECT COUNT(*) FROM opdevtoken") > 0) {
                Cursor cursor = DbManager.getConnection().rawQuery("SELECT token FROM opdevtoken", null);
                DbCursorReader rcursor = new DbCursorReader(cursor);
                if (rcursor.moveToFirst()) {
                    FcmRegToken = cursor.getString(0);
                }

                rcursor.close();
            }

        } catch (Exception e) {
            ErrorHandler.Log("AppRuntime_initializeDeviceToken", e.getMessage(), e);
        }
    }

    /**
     * Each step catches its own exceptions, so initialize does not throw because of a missing
     * display or a database failure.
     */
    public static void initialize(Activity activity) {
        initializeScreenMeasure(activity);
        initializeDeviceId();
        initializeDeviceToken();
    }
}
