package net.dalneza.jendelasekolah.android.activity.home;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;

/** Steps shared by the tests of Home, push messages and information pages. */
public final class HomeSteps {
    private HomeSteps() {}

    public static String txt(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of one view in each row of a list. */
    public static List<String> column(ViewGroup rows, int id) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) l.add(txt(rows.getChildAt(i), id));
        return l;
    }

    /** A finger moved dy pixels upwards across the view (a negative dy pulls it down from its top). */
    public static void drag(View v, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = dy > 0 ? v.getHeight() - 5 : 5;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - dy, 0));
        AppDriver.settle(300);
    }

    /**
     * Pulls the view down from its top. The gesture starts the refresh spinner; the app's refresh
     * listener is called when the spinner's animation ends, which takes a drawn screen, so it is
     * called here once the spinner runs.
     */
    public static void pull(SwipeRefreshLayout s) {
        drag(s, -500);
        assertTrue("the pull was not taken as a refresh", s.isRefreshing());
        AppDriver.refresh(s);
    }
}
