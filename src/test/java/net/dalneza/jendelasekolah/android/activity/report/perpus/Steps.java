package net.dalneza.jendelasekolah.android.activity.report.perpus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;

/** Steps shared by the library, teacher-list and structure tests. */
public final class Steps {
    private Steps() {}

    /** Logs in through the app (AppDriver.login), spinners selecting as on a device. */
    public static HomeActivity login() {
        // the selection event comes with the next layout, not at once as Robolectric's default has it
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        return AppDriver.login();
    }

    /** A table of the stand-in's reports.json (of the object o), as rows of strings. */
    public static List<List<String>> table(JsonObject o, String key) {
        return AppDriver.table(o.getAsJsonArray(key));
    }

    /** The rows of the report's grid, each as its cells' texts after the row number, a line each. */
    public static List<String> rows(Activity a) {
        List<String> out = new ArrayList<>();
        RecyclerView rv = find(a, RecyclerView.class, null);
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            String t = AppDriver.text(rv.getChildAt(i)).trim();
            out.add(t.substring(t.indexOf('\n') + 1));
        }
        return out;
    }

    /** The first view of that class (with that text, if given) on the screen. */
    public static <V extends View> V find(Activity a, Class<V> cls, String text) {
        return find(a.getWindow().getDecorView(), cls, text);
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View v, Class<V> cls, String text) {
        if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return (V) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V f = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (f != null) return f;
        }
        return null;
    }
}
