/*
 * Reusable steps for the settings and log-in tests, driving the app's screens through AppDriver
 * and Robolectric shadows. settings opens the settings menu from Home and taps one entry. verify
 * builds on it: it fills and submits the account verification form, then answers both dialogs.
 * dialog and press read and answer the latest AlertDialog, settling the looper before or after.
 * views walks a view tree to find shown views by class and text.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import static net.dalneza.jendelasekolah.android.AppDriver.click;
import static net.dalneza.jendelasekolah.android.AppDriver.next;
import static net.dalneza.jendelasekolah.android.AppDriver.type;
import static net.dalneza.jendelasekolah.android.AppDriver.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps shared by the log-in and settings tests. */
public final class AccountSteps {
    private AccountSteps() {}

    /**
     * Taps the settings icon on Home, then the menu entry item, and returns the screen of class
     * cls obtained through next. Home stays underneath, so one test can open several settings
     * screens from the same Home object.
     */
    public static <T extends Activity> T settings(HomeActivity home, int item, Class<T> cls) {
        click(home, R.id.ivMenuSetting);
        SettingMenuActivity s = next(SettingMenuActivity.class);
        click(s, item);
        return next(cls);
    }

    /** Verifies the app user through Settings → Verifikasi Akun; returns the Home it goes back to. */
    public static HomeActivity verify(HomeActivity home) {
        VerifikasiAkunActivity v = settings(home, R.id.lyVerifikasiAkun, VerifikasiAkunActivity.class);
        // Day 17, month 8 and year 1980 reach the server as 1980-08-17. The phone starts with 08,
        // a form the verification screen accepts.
        fillVerification(v, "Ani Wijaya", "3273010101800001", "17", "8", "1980", "081234567890", "ani@contoh.example");
        click(v, R.id.btVerifikasi);
        // The first dialog only asks for confirmation. The acceptance dialog appears after the
        // server replies, so it is polled with waitFor rather than read at once.
        press(dialog("Data sudah benar?"), AlertDialog.BUTTON_POSITIVE);
        waitFor("verification accepted", () -> dialog("verifikasi akun telah diterima") != null);
        press(dialog("verifikasi akun telah diterima"), AlertDialog.BUTTON_POSITIVE);
        // After acceptance the app goes back to Home, which is rebuilt from the intent
        // AppDriver.started reports.
        return AppDriver.home(AppDriver.started());
    }

    /**
     * Fills the seven fields and ticks cbValidInput but submits nothing, so each caller decides
     * when to press btVerifikasi.
     */
    public static void fillVerification(Activity v, String name, String nik, String day, String month, String year,
                                        String phone, String email) {
        type(v, R.id.etJsUserName, name);
        type(v, R.id.etJsUserNik, nik);
        type(v, R.id.etJsUserBdDay, day);
        type(v, R.id.etJsUserBdMonth, month);
        type(v, R.id.etJsUserBdYear, year);
        type(v, R.id.etJsUserPhone, phone);
        type(v, R.id.etJsUserEmail, email);
        ((CheckBox) v.findViewById(R.id.cbValidInput)).setChecked(true);
    }

    /** The latest dialog if it is showing and its message contains the text, else null. */
    public static AlertDialog dialog(String text) {
        // Settles first so a dialog opened by the previous click has a chance to show before it is
        // looked up.
        AppDriver.settle(100);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into the text "null", so a dialog with no message
        // gives null here instead of throwing.
        return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text) ? d : null;
    }

    /**
     * A null d, as returned by dialog when nothing matched, fails here with the message "dialog".
     * Settling after the click lets the button's handler and anything it starts run.
     */
    public static void press(AlertDialog d, int which) {
        assertNotNull("dialog", d);
        d.getButton(which).performClick();
        AppDriver.settle(200);
    }

    /** The shown views of a class under root whose text contains the given text ("" for any), in screen order. */
    public static <T extends View> List<T> views(View root, Class<T> cls, String text) {
        List<T> found = new ArrayList<>();
        collect(root, cls, text, found);
        return found;
    }

    /**
     * Depth-first with each parent before its children, so results follow the order of the view
     * tree.
     */
    private static <T extends View> void collect(View v, Class<T> cls, String text, List<T> found) {
        // An invisible or gone view is skipped together with its whole subtree, even if a child is
        // itself marked visible.
        if (v.getVisibility() != View.VISIBLE) return;
        // An empty text matches any instance of cls, even views without text. Otherwise only
        // TextViews match, which includes Buttons, so "lapor" finds a Button labelled with it.
        if (cls.isInstance(v) && (text.isEmpty() || v instanceof TextView && ((TextView) v).getText().toString().contains(text)))
            found.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, text, found);
    }
}
