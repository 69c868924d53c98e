package net.dalneza.jendelasekolah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import org.robolectric.shadows.ShadowToast;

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

    /** Runs body while the stand-in answers the gateway report protocol as a school server that can't be reached. */
    public static void failing(int protocol, Runnable body) {
        stub.StubServer.gateway(protocol, r -> stub.Reply.info(r, -1, -1, "Server sekolah sedang gangguan", ""));
        try {
            body.run();
        } finally {
            stub.Reports.register();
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

    /** Grants the permissions Login asks for, as a user who allowed them. */
    public static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** From the app's start (no stored account, Login's permissions granted) through Login to Home showing the student, its rights loaded. */
    public static HomeActivity login(String nis, String pin) {
        return login(nis, pin, null);
    }

    /** As login(nis, pin), running atStart (if not null) once the app has started (its device id made), before Login. */
    public static HomeActivity login(String nis, String pin, Runnable atStart) {
        return login(SCHOOL, nis, pin, atStart);
    }

    /** As login(nis, pin, atStart), with the school id typed as given. */
    public static HomeActivity login(String school, String nis, String pin, Runnable atStart) {
        grant();
        launch();
        if (atStart != null) atStart.run();
        LoginActivity login = next(LoginActivity.class);
        waitFor("base path", () -> ApiUrl.LsBasePath.size() > 0);
        type(login, R.id.etSchoolId, school);
        type(login, R.id.etNis, nis);
        type(login, R.id.etPin, pin);
        click(login, R.id.btLogin);
        login.getFragmentManager().executePendingTransactions();
        TermCondFragment terms = (TermCondFragment) login.getFragmentManager().findFragmentByTag("TermCond");
        if (terms != null) {
            ((android.widget.CheckBox) terms.getView().findViewById(R.id.cbUnderstand)).setChecked(true);
            terms.getView().findViewById(R.id.btTermCondOk).performClick();
        }
        HomeActivity h = home(started());
        waitFor("rights", () -> AppRuntime.UserRight.Access == 1);
        return h;
    }

    /** The Home started by an intent, once it shows the student of the session and has asked the server about it. */
    public static HomeActivity home(Intent intent) {
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        HomeActivity h = start(intent);
        waitFor("home header", () -> AppRuntime.StudentSession != null && text(h).contains(AppRuntime.StudentSession.UserName));
        settle(1000);
        return h;
    }

    /** The next intent the app starts, waiting for it (a reply may come first). */
    public static Intent started() {
        Intent[] i = new Intent[1];
        waitFor("an activity started", () -> (i[0] = nextIntent()) != null);
        return i[0];
    }

    /** The next activity the app starts (waiting for it), checked against its class, then built and resumed. */
    public static <T extends Activity> T await(Class<T> cls) {
        Intent i = started();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(i);
    }

    /**
     * Taps Home's report entry, which stops at the licence check (the stand-in refuses the licence), then runs
     * Home's menu method behind that check (the state it resets, the intent it starts) and opens that screen.
     */
    public static <T extends Activity> T behindLicence(HomeActivity home, int entry, String menuMethod, Class<T> cls) {
        return start(licenceIntent(home, entry, menuMethod, cls));
    }

    /** As behindLicence, returning the intent the menu method starts (checked against cls) unopened. */
    public static Intent licenceIntent(HomeActivity home, int entry, String menuMethod, Class<? extends Activity> cls) {
        ShadowToast.reset();
        click(home, entry);
        assertEquals(stub.Store.s(stub.Store.school(SCHOOL), "LicenseDesc"), ShadowToast.getTextOfLatestToast());
        assertNull(nextIntent());
        return menu(home, menuMethod, cls);
    }

    /** Runs Home's private menu method (what its entry runs once the checks pass); returns the intent it starts. */
    public static Intent menu(HomeActivity home, String menuMethod, Class<? extends Activity> cls) {
        try {
            Method m = HomeActivity.class.getDeclaredMethod(menuMethod);
            m.setAccessible(true);
            m.invoke(home);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Intent i = nextIntent();
        assertNotNull("no activity started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Pulls to refresh, as the user's swipe does (the layout's listener). */
    public static void refresh(View swipe) {
        try {
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** All the rows of a grid, each bound by the grid's adapter (a grid shows only what fits; the user scrolls). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<View> bound(RecyclerView rv) {
        List<View> out = new ArrayList<>();
        RecyclerView.Adapter ad = rv.getAdapter();
        for (int i = 0; ad != null && i < ad.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = ad.createViewHolder(rv, ad.getItemViewType(i));
            ad.bindViewHolder(vh, i);
            out.add(vh.itemView);
        }
        return out;
    }

    /** Waits for the toast that shows exactly the text. */
    public static void toast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Picks the spinner's entry that shows the label (trimmed), as a user's tap does, and lets the app react. */
    public static void select(Spinner s, String label) {
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().trim().equals(label)) {
                s.setSelection(i);
                settle(300);
                return;
            }
        throw new AssertionError("no item " + label);
    }

    /** A table of the stand-in's data (an array of arrays), as rows of strings. */
    public static List<List<String>> table(JsonArray a) {
        List<List<String>> out = new ArrayList<>();
        for (JsonElement r : a) {
            List<String> row = new ArrayList<>();
            for (JsonElement c : r.getAsJsonArray()) row.add(c.getAsString());
            out.add(row);
        }
        return out;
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
