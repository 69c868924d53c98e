package net.dalneza.jendelasekolah.android.activity.setting;

import static net.dalneza.jendelasekolah.android.AppDriver.click;
import static net.dalneza.jendelasekolah.android.AppDriver.next;
import static net.dalneza.jendelasekolah.android.AppDriver.nextIntent;
import static net.dalneza.jendelasekolah.android.AppDriver.type;
import static net.dalneza.jendelasekolah.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps shared by the log-in and settings tests of issue 6. */
public final class AccountSteps {
    private AccountSteps() {}

    /** A new install: Login's permissions granted (no prompt), and a device id of its own. */
    public static void newDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        AppRuntime.DeviceId = "";
    }

    /** From the app's start through Login (accepting the terms when asked) to Home showing the student. */
    public static HomeActivity login(String nis, String pin) {
        AppDriver.launch();
        LoginActivity login = next(LoginActivity.class);
        waitFor("base path", () -> ApiUrl.LsBasePath.size() > 0);
        type(login, R.id.etSchoolId, AppDriver.SCHOOL);
        type(login, R.id.etNis, nis);
        type(login, R.id.etPin, pin);
        click(login, R.id.btLogin);
        login.getFragmentManager().executePendingTransactions();
        TermCondFragment terms = (TermCondFragment) login.getFragmentManager().findFragmentByTag("TermCond");
        if (terms != null) {
            ((CheckBox) terms.getView().findViewById(R.id.cbUnderstand)).setChecked(true);
            terms.getView().findViewById(R.id.btTermCondOk).performClick();
        }
        return home(started());
    }

    /** The Home started by an intent, once it shows the student of the session and has asked the server about it. */
    public static HomeActivity home(Intent intent) {
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        HomeActivity h = AppDriver.start(intent);
        waitFor("home header", () -> AppRuntime.StudentSession != null
                && AppDriver.text(h).contains(AppRuntime.StudentSession.UserName));
        AppDriver.settle(1000);
        return h;
    }

    /** The next activity intent the app starts (waiting for it). */
    public static Intent started() {
        Intent[] i = new Intent[1];
        waitFor("an activity started", () -> (i[0] = nextIntent()) != null);
        return i[0];
    }

    public static <T extends Activity> T settings(HomeActivity home, int item, Class<T> cls) {
        click(home, R.id.ivMenuSetting);
        SettingMenuActivity s = next(SettingMenuActivity.class);
        click(s, item);
        return next(cls);
    }

    /** Verifies the app user through Settings → Verifikasi Akun; returns the Home it goes back to. */
    public static HomeActivity verify(HomeActivity home) {
        VerifikasiAkunActivity v = settings(home, R.id.lyVerifikasiAkun, VerifikasiAkunActivity.class);
        fillVerification(v, "Ani Wijaya", "3273010101800001", "17", "8", "1980", "081234567890", "ani@contoh.example");
        click(v, R.id.btVerifikasi);
        press(dialog("Data sudah benar?"), AlertDialog.BUTTON_POSITIVE);
        waitFor("verification accepted", () -> dialog("verifikasi akun telah diterima") != null);
        press(dialog("verifikasi akun telah diterima"), AlertDialog.BUTTON_POSITIVE);
        return home(started());
    }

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
        AppDriver.settle(100);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text) ? d : null;
    }

    public static void press(AlertDialog d, int which) {
        assertNotNull("dialog", d);
        d.getButton(which).performClick();
        AppDriver.settle(200);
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

    /** The shown views of a class under root whose text contains the given text ("" for any), in screen order. */
    public static <T extends View> List<T> views(View root, Class<T> cls, String text) {
        List<T> found = new ArrayList<>();
        collect(root, cls, text, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> cls, String text, List<T> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (cls.isInstance(v) && (text.isEmpty() || v instanceof TextView && ((TextView) v).getText().toString().contains(text)))
            found.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, text, found);
    }
}
