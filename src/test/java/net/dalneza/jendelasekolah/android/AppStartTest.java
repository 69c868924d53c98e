/*
 * Launches the app with no stored account and takes the next started activity as LoginActivity,
 * then checks its two school-stat labels against the school file in the stub Store. The counter
 * must equal the number of entries in the file's Schools array, and the random-school label must
 * show one of their SchoolFullName values.
 */
package net.dalneza.jendelasekolah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.activity.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the launcher intent, with no stored account, lands on the log-in screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherLandsOnLoginWithSchoolCounterAndRandomSchool() {
        AppDriver.launch();
        LoginActivity login = AppDriver.next(LoginActivity.class);
        TextView counter = login.findViewById(R.id.tvSchoolStatCounter);
        TextView school = login.findViewById(R.id.tvSchoolStatRandName);
        List<String> names = new ArrayList<>();
        // The expected names come from the Store file itself, so the test follows whatever school
        // list the stub holds rather than a fixed count.
        for (JsonElement s : stub.Store.file("school").getAsJsonArray("Schools")) {
            names.add(s.getAsJsonObject().get("SchoolFullName").getAsString());
        }
        // Both labels are filled after the screen opens, so the test waits on their text before
        // asserting; asserting at once could see empty labels.
        AppDriver.waitFor("school counter and random school",
                () -> names.contains(school.getText().toString())
                        && counter.getText().toString().equals(String.valueOf(names.size())));
        // Prints the screen's text to the test output so a failing run can be read.
        System.out.println("=== " + login.getClass().getSimpleName() + " ===\n" + AppDriver.text(login));
        assertTrue(AppDriver.text(login).contains(school.getText()));
        assertEquals(String.valueOf(names.size()), counter.getText().toString());
    }
}
