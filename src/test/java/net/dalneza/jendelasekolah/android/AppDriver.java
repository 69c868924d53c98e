package net.dalneza.jendelasekolah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.dalneza.jendelasekolah.android.activity.fragment.TermCondFragment;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.login.LoginActivity;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app under Robolectric against the stand-in servers of stubs/server. */
public final class AppDriver {
    public static final String SCHOOL = "JS0001";
    public static final String NIS = "1001", PIN = "1234", NAME = "Budi Santoso";
    public static final String NIS2 = "1002", PIN2 = "5678", NAME2 = "Siti Aminah";

    private AppDriver() {}

    /** Brings the stand-in up (once per JVM) and clears what the app keeps in static fields. */
    public static void fresh() {
        stub.StubServer.start();
        try {
            Field conn = DbManager.class.getDeclaredField("_conn");
            conn.setAccessible(true);
            conn.set(null, null);
            AppRuntime.StudentSession = null;
            AppRuntime.StudentSchoolServerConnected = false;
            AppRuntime.JsSession = new net.dalneza.jendelasekolah.android.include.JsSessionInfo();
            AppRuntime.UserRight = new net.dalneza.jendelasekolah.android.include.UserRight();
            AppRuntime.OnlinePay = new net.dalneza.jendelasekolah.android.include.OnlinePay();
            for (Field f : AppRuntime.class.getFields()) {
                if (Modifier.isFinal(f.getModifiers())) continue;
                if (f.getType() == long.class) f.setLong(null, 0);
                else if (f.getType() == boolean.class) f.setBoolean(null, false);
                else if (f.getName().startsWith("SELECTED_VALUE_")) f.set(null, "");
                else if (f.getName().startsWith("CACHE_ID_")) f.set(null, null);
            }
            ApiUrl.LsBasePath = new ArrayList<>();
            AppRuntime.DeviceId = "";
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, with its delayed tasks, while the requests of the app finish. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            step();
        }
    }

    /** Lets the app work for a while (ms of real time), the looper's clock running ahead. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) step();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the manifest's launcher activity, as a device's launcher does. */
    public static Activity launch() {
        fresh();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(main);
    }

    /** Builds and resumes the activity that an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app has started, checked against its class, then built and resumed. */
    public static <T extends Activity> T next(Class<T> cls) {
        Intent intent = nextIntent();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    /** The next intent the app has started (any kind), or null. */
    public static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** From the app's start (no stored account, Login's permissions granted) through Login to Home showing the student. */
    public static HomeActivity login(String nis, String pin) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        launch();
        LoginActivity login = next(LoginActivity.class);
        waitFor("base path", () -> ApiUrl.LsBasePath.size() > 0);
        type(login, R.id.etSchoolId, SCHOOL);
        type(login, R.id.etNis, nis);
        type(login, R.id.etPin, pin);
        click(login, R.id.btLogin);
        login.getFragmentManager().executePendingTransactions();
        TermCondFragment terms = (TermCondFragment) login.getFragmentManager().findFragmentByTag("TermCond");
        if (terms != null) {
            ((android.widget.CheckBox) terms.getView().findViewById(R.id.cbUnderstand)).setChecked(true);
            terms.getView().findViewById(R.id.btTermCondOk).performClick();
        }
        Intent[] home = new Intent[1];
        waitFor("log-in", () -> (home[0] = nextIntent()) != null);
        HomeActivity h = start(home[0]);
        waitFor("home header", () -> AppRuntime.StudentSession != null && text(h).contains(AppRuntime.StudentSession.UserName));
        settle(1000);
        return h;
    }

    /** Logs in to Home again as the given student (a fresh start for each test). */
    public static HomeActivity login() {
        return login(NIS, PIN);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + id, v);
        v.performClick();
    }

    /** All the text that the activity's visible views show, one view a line. */
    public static String text(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
