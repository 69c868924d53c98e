package net.dalneza.jendelasekolah.android.activity.report.akad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.include.AppRuntime;

import org.robolectric.shadows.ShadowToast;

/** Steps shared by the academic report tests: stand-in data, the screens' controls. */
final class Akad {
    private Akad() {}

    /** The logged-in student's rows of one table in the stand-in's reports.json. */
    static List<List<String>> data(String table) {
        return AppDriver.table(stub.Store.file("reports").getAsJsonObject("siswa")
                .getAsJsonObject(AppRuntime.StudentSession.DalnezaId).getAsJsonArray(table));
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
        AppDriver.settle(1500); // the screen's own failing requests finish first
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
