package net.dalneza.jendelasekolah.android.activity.report.presensi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;


/** Opens the attendance screens as Home's menu methods do after the licence check, and reads and drives them. */
final class Presensi {
    static final String SISWA = "JB1001";
    private static HomeActivity home;

    private Presensi() {}

    /** Logs in through the app (AppDriver.login) and opens the screen behind Home's licence check (AppDriver.behindLicence). */
    static <T extends Activity> T open(int menuId, String menuMethod, Class<T> cls) {
        home = AppDriver.login();
        return AppDriver.behindLicence(home, menuId, menuMethod, cls);
    }

    /** Runs Home's menu method once more (back at Home, the user opens the screen again). */
    static <T extends Activity> T again(String menuMethod, Class<T> cls) {
        return AppDriver.start(AppDriver.menu(home, menuMethod, cls));
    }

    /** The student's rows of one kind in the stand-in's data (stubs/server/data/reports.json). */
    static List<List<String>> data(String key) {
        return AppDriver.table(siswa().getAsJsonArray(key));
    }

    private static JsonObject siswa() {
        return stub.Store.file("reports").getAsJsonObject("siswa").getAsJsonObject(SISWA);
    }

    /** Runs body while the stand-in holds no rows of that kind for the student. */
    static void without(String key, Runnable body) {
        JsonElement saved = siswa().remove(key);
        try {
            body.run();
        } finally {
            siswa().add(key, saved);
        }
    }

    /** "hh:mm" of a "hh:mm:ss" time, as the screens cut it. */
    static String hm(String time) {
        return time.length() == 8 ? time.substring(0, 5) : time;
    }

    /** The row views of the screen's grids, each bound by its grid's adapter (a grid shows only what fits; the user scrolls). */
    private static List<View> rowViews(Activity a) {
        List<View> out = new ArrayList<>();
        for (RecyclerView rv : all(a.getWindow().getDecorView(), RecyclerView.class, new ArrayList<>())) out.addAll(AppDriver.bound(rv));
        return out;
    }

    /** The rows of the screen's grids, each its cells' texts joined by " | ". */
    static List<String> rows(Activity a) {
        List<String> out = new ArrayList<>();
        for (View row : rowViews(a)) {
            List<String> cells = new ArrayList<>();
            for (TextView t : all(row, TextView.class, new ArrayList<>()))
                if (t.getText().length() > 0) cells.add(t.getText().toString());
            out.add(String.join(" | ", cells));
        }
        return out;
    }

    /** Waits for the grid rows and checks them. */
    static void assertRows(Activity a, List<String> expected) {
        try {
            AppDriver.waitFor("rows", () -> rows(a).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, rows(a));
        }
    }

    /** Clicks the icon of a grid row. */
    static void clickIcon(Activity a, int row) {
        for (ImageView v : all(rowViews(a).get(row), ImageView.class, new ArrayList<>()))
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        throw new AssertionError("no icon in row " + row);
    }

    static Spinner spinner(Activity a, int index) {
        return all(a.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(index);
    }

    static void lihat(Activity a) {
        for (Button b : all(a.getWindow().getDecorView(), Button.class, new ArrayList<>()))
            if (b.getText().toString().equals("Lihat")) {
                b.performClick();
                return;
            }
        throw new AssertionError("no Lihat button");
    }

    /** Waits until the screen shows the text. */
    static void assertShows(Activity a, String text) {
        AppDriver.waitFor("text " + text, () -> AppDriver.text(a).contains(text));
    }

    /** Waits for the toast that tells of the school server's error answer (ServerStatus < 0), with the screen's code. */
    static void assertSchoolOffline(String code) {
        String msg = "Server " + AppRuntime.StudentSession.SchoolName + " OFFLINE. Hubungi manajemen "
                + AppRuntime.StudentSession.SchoolName + " /" + code + "/";
        AppDriver.toast(msg);
    }

    private static <V extends View> List<V> all(View v, Class<V> cls, List<V> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, out);
        return out;
    }
}
