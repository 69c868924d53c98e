package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.onlinepay.CartPayDialogActivity;
import net.dalneza.jendelasekolah.android.activity.onlinepay.CartPayListActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the finance report tests: rows, icons, stand-in data. */
final class Keu {
    private Keu() {}

    /** The rows of the report's grid: the grid's adapter binds each, as it does when the user scrolls to it. */
    static List<View> rows(Activity a) {
        List<RecyclerView> rv = new ArrayList<>();
        find(a.findViewById(R.id.lyContent), RecyclerView.class, rv);
        return rv.isEmpty() ? new ArrayList<>() : AppDriver.bound(rv.get(0));
    }

    /** Waits for n rows and returns their texts. */
    static List<String> rowTexts(Activity a, int n) {
        AppDriver.waitFor(n + " rows", () -> rows(a).size() == n);
        List<String> out = new ArrayList<>();
        for (View r : rows(a)) out.add(AppDriver.text(r));
        return out;
    }

    /** The tappable icons of a row (history, pay, ...), in order. */
    static List<ImageView> icons(View row) {
        List<ImageView> all = new ArrayList<>(), out = new ArrayList<>();
        find(row, ImageView.class, all);
        for (ImageView v : all) if (v.hasOnClickListeners()) out.add(v);
        return out;
    }

    /**
     * In the cart dialog a pay icon opened: checks what it shows, pays the amount (null keeps the one it proposes)
     * and waits for the cart list to show the item the stand-in now keeps in the student's cart.
     */
    static void addToCart(String name, String amount, String... shows) {
        CartPayDialogActivity d = AppDriver.await(CartPayDialogActivity.class);
        has(AppDriver.text(d), name);
        has(AppDriver.text(d), shows);
        if (amount != null) AppDriver.type(d, R.id.etPembayaran, amount);
        ShadowToast.reset();
        AppDriver.click(d, R.id.btTambah);
        AppDriver.toast("Masuk ke keranjang pembayaran");
        CartPayListActivity list = AppDriver.await(CartPayListActivity.class);
        AppDriver.waitFor("cart list with " + name, () -> rows(list).stream().anyMatch(r -> AppDriver.text(r).contains(name)));
    }

    static void has(String text, String... parts) {
        for (String p : parts) assertTrue("'" + p + "' not in:\n" + text, text.contains(p));
    }

    /** The text shown in the report's content area. */
    static String content(Activity a) {
        return AppDriver.text(a.findViewById(R.id.lyContent));
    }

    /** Taps the row's clickable text (a "lihat" link). */
    static void tap(View row, String text) {
        List<TextView> all = new ArrayList<>();
        find(row, TextView.class, all);
        for (TextView v : all)
            if (v.hasOnClickListeners() && v.getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        throw new AssertionError("no link " + text + " in " + AppDriver.text(row));
    }

    /** Picks the n-th entry of the screen's "jumlah" spinner (5, 10, 15, 20). */
    static void choose(Activity a, int position) {
        List<Spinner> sp = new ArrayList<>();
        find(a.findViewById(R.id.lySelectionList), Spinner.class, sp);
        sp.get(0).setSelection(position);
    }

    /** The app user of this device verified earlier (kept by the stand-in); Home, opened again, reads it. */
    static HomeActivity verified() {
        stub.Store.verify(AppRuntime.DeviceId, Arrays.asList("Bambang Santoso", "1980-01-01", "081234567890",
                "bambang@example.com", "Orangtua", "3273010101800001"));
        HomeActivity home = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        AppDriver.waitFor("verified user", () -> AppRuntime.JsSession.IsVerified());
        return home;
    }

    /** Runs body while the student's lists are empty in the stand-in's data. */
    static void without(String jibasid, Runnable body, String... lists) {
        JsonObject s = stub.Store.file("reports").getAsJsonObject("siswa").getAsJsonObject(jibasid);
        JsonObject kept = s.deepCopy();
        for (String l : lists) s.add(l, new JsonArray());
        try {
            body.run();
        } finally {
            for (String l : lists) s.add(l, kept.get(l));
        }
    }

    /** Runs body while the school's server reports an app build older than the one with the payment cart. */
    static void oldServer(Runnable body) {
        JsonObject school = stub.Store.school(AppDriver.SCHOOL);
        JsonElement kept = school.get("AppVersion");
        JsonArray old = new JsonArray();
        for (String v : new String[] {"3.0", "3.0.1", "3220"}) old.add(v);
        school.add("AppVersion", old);
        try {
            body.run();
        } finally {
            school.add("AppVersion", kept);
        }
    }

    /** How many rows the student has in a list of the stand-in's reports.json. */
    static int count(String jibasid, String list) {
        return stub.Store.file("reports").getAsJsonObject("siswa").getAsJsonObject(jibasid).getAsJsonArray(list).size();
    }

    static <T extends View> void find(View v, Class<T> cls, List<T> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), cls, out);
    }
}
