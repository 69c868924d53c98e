/*
 * Reads the screen density and window size from an Activity and packs them into a JSON array of
 * three strings: density, width, height.
 */
package net.dalneza.jendelasekolah.android.util.func;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ScreenMeasure
{
    public static int Dpi(Activity activity)
    {
        // Density times the 160-dpi baseline gives the approximate dpi; for example, density 2.0
        // gives 320. The cast drops any fraction.
        return (int)(activity.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int Width(Activity activity)
    {
        // Taken from the decor view, so width and height are 0 until the window has been laid out.
        return activity.getWindow().getDecorView().getWidth();
    }

    public static int Height(Activity activity)
    {
        return activity.getWindow().getDecorView().getHeight();
    }

    public static String InfoJson(Activity activity)
    {
        ArrayList<String> screens = new ArrayList<>();
        screens.add(Dpi(activity) + "");
        screens.add(Width(activity) + "");
        // Numbers are stored as strings, so Gson emits something like ["320","1080","1920"] rather
        // than numeric JSON values.
        screens.add(Height(activity) + "");

        Gson gson = new Gson();
        return gson.toJson(screens);
    }
}
