package net.dalneza.jendelasekolah.android.activity.report.akad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.fragment.TermCondFragment;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.login.LoginActivity;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Steps shared by the academic report tests: log-in, opening a report behind the licence check, the screens' controls. */
final class Akad {
    private Akad() {}

    /**
     * Logs in through the app as AppDriver.login does, the user granting the permissions log-in asks for and the
     * terms dialog looked up once its transaction has run (AppDriver.login looks before, so misses it).
     */
    static HomeActivity login(String nis, String pin) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        AppDriver.launch();
        LoginActivity login = AppDriver.next(LoginActivity.class);
        AppDriver.waitFor("base path", () -> ApiUrl.LsBasePath.size() > 0);
        AppDriver.type(login, R.id.etSchoolId, AppDriver.SCHOOL);
        AppDriver.type(login, R.id.etNis, nis);
        AppDriver.type(login, R.id.etPin, pin);
        AppDriver.click(login, R.id.btLogin);
        login.getFragmentManager().executePendingTransactions();
        TermCondFragment terms = (TermCondFragment) login.getFragmentManager().findFragmentByTag("TermCond");
        ((CheckBox) terms.getView().findViewById(R.id.cbUnderstand)).setChecked(true);
        terms.getView().findViewById(R.id.btTermCondOk).performClick();
        Intent[] next = new Intent[1];
        AppDriver.waitFor("log-in", () -> (next[0] = AppDriver.nextIntent()) != null);
        HomeActivity home = AppDriver.start(next[0]);
        AppDriver.waitFor("rights", () -> AppRuntime.UserRight.Access == 1);
        return home;
    }

    /**
     * Taps Home's menu entry, which stops at the licence check (the stand-in refuses the licence), then runs the menu
     * method behind the check (the state it resets, the intent it starts); returns that intent.
     */
    static Intent menu(HomeActivity home, int menuId, String method, Class<? extends Activity> cls) {
        AppDriver.click(home, menuId);
        assertEquals(stub.Store.s(stub.Store.school(AppDriver.SCHOOL), "LicenseDesc"), toast());
        assertNull(AppDriver.nextIntent());
        try {
            Method m = HomeActivity.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(home);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Intent i = AppDriver.nextIntent();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    static <T extends Activity> T open(HomeActivity home, int menuId, String method, Class<T> cls) {
        return AppDriver.start(menu(home, menuId, method, cls));
    }

    /** The logged-in student's rows of one table in the stand-in's reports.json. */
    static List<List<String>> data(String table) {
        return matrix(stub.Store.file("reports").getAsJsonObject("siswa")
                .getAsJsonObject(AppRuntime.StudentSession.DalnezaId).getAsJsonArray(table));
    }

    static List<List<String>> matrix(JsonArray a) {
        List<List<String>> out = new ArrayList<>();
        for (JsonElement r : a) {
            List<String> row = new ArrayList<>();
            for (JsonElement c : r.getAsJsonArray()) row.add(c.getAsString());
            out.add(row);
        }
        return out;
    }

    /** Makes the stand-in answer these protocols as a school server that is down; Reports.register() restores them. */
    static void down(int... protocols) {
        for (int p : protocols) stub.StubServer.gateway(p, r -> stub.Reply.info(r, -1, -1, "server sekolah mati", ""));
    }

    static void assertSchoolOffline() {
        AppDriver.waitFor("error toast", () -> toast() != null && toast().contains("OFFLINE. Hubungi manajemen"));
    }

    /** With no class, subject or schedule to choose, "Lihat" asks the server nothing and shows nothing. */
    static void assertLihatAsksNothing(Activity a) {
        ShadowToast.reset();
        lihat(a);
        AppDriver.settle(1000);
        assertNull(toast());
        assertEquals("", content(a));
    }

    static List<Spinner> spinners(Activity a) {
        return find(a.getWindow().getDecorView(), Spinner.class);
    }

    /** The spinner's labels, trimmed. */
    static List<String> labels(Spinner s) {
        List<String> out = new ArrayList<>();
        for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++)
            out.add(s.getAdapter().getItem(i).toString().trim());
        return out;
    }

    /** Picks the entry with that label, as a user's tap does, and lets the selection event run. */
    static void select(Spinner s, String label) {
        int i = labels(s).indexOf(label);
        assertTrue(label + " not in " + labels(s), i >= 0);
        s.setSelection(i);
        AppDriver.settle(300);
    }

    static void lihat(Activity a) {
        for (Button b : find(a.getWindow().getDecorView(), Button.class))
            if (b.getText().toString().equals("Lihat")) b.performClick();
    }

    /** Waits until the screen's loading label is gone (the requests it sent are answered). */
    static void ready(Activity a) {
        AppDriver.settle(300);
        AppDriver.waitFor("reply", () -> a.findViewById(R.id.tvLoading).getVisibility() != View.VISIBLE);
        AppDriver.settle(300);
    }

    /** The text of the report's content area (grid or message). */
    static String content(Activity a) {
        return AppDriver.text(a.findViewById(R.id.lyContent)).trim();
    }

    /** The rows of the report's grid (items of the RecyclerView under lyContent). */
    static List<View> rowViews(Activity a) {
        List<RecyclerView> rv = find(a.findViewById(R.id.lyContent), RecyclerView.class);
        List<View> out = new ArrayList<>();
        for (int i = 0; !rv.isEmpty() && i < rv.get(0).getChildCount(); i++) out.add(rv.get(0).getChildAt(i));
        return out;
    }

    /** Waits for n grid rows and returns their texts (one cell a line). */
    static List<String> rows(Activity a, int n) {
        AppDriver.waitFor(n + " rows", () -> rowViews(a).size() == n);
        List<String> out = new ArrayList<>();
        for (View r : rowViews(a)) out.add(AppDriver.text(r).trim());
        return out;
    }

    /** A finger's tap on the i-th item of a list, through the list's touch listeners. */
    static void tap(RecyclerView rv, int i) {
        AppDriver.settle(300); // a pause, so taps on two items are not taken as a double tap
        View c = rv.getChildAt(i);
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static <V> List<V> find(View v, Class<V> cls) {
        List<V> out = new ArrayList<>();
        collect(v, cls, out);
        return out;
    }

    private static <V> void collect(View v, Class<V> cls, List<V> out) {
        assertNotNull(v);
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
    }
}
