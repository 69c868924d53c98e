/*
 * Drives LoginActivity through AppDriver: a successful log-in and the next start, the checks made
 * before a log-in is sent, and the two information pages. Before each test, AppDriver.grant is
 * called. Server replies and errors are read through ShadowToast, and started activities through
 * AppDriver.next and nextIntent. The terms dialog is looked up by its fragment tag.
 */
package net.dalneza.jendelasekolah.android.activity.login;

import static net.dalneza.jendelasekolah.android.AppDriver.click;
import static net.dalneza.jendelasekolah.android.AppDriver.next;
import static net.dalneza.jendelasekolah.android.AppDriver.nextIntent;
import static net.dalneza.jendelasekolah.android.AppDriver.text;
import static net.dalneza.jendelasekolah.android.AppDriver.type;
import static net.dalneza.jendelasekolah.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.fragment.TermCondFragment;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.Store;

/** Log-in from the app's start, its errors, and the pages linked from Login. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void newDevice() {
        AppDriver.grant();
    }

    @Test
    public void loginShowsStudentOnHomeAndNextStartLandsOnHome() {
        HomeActivity home = AppDriver.login(AppDriver.NIS, AppDriver.PIN);
        JsonObject st = Store.student("JB1001"), sc = Store.school(AppDriver.SCHOOL);
        String shown = text(home);
        assertTrue(shown, shown.contains(Store.s(st, "UserName")));
        assertTrue(shown, shown.contains(Store.s(st, "UserId")));
        assertTrue(shown, shown.contains(Store.s(sc, "SchoolFullName")));
        assertTrue(shown, shown.contains(Store.s(sc, "SchoolName") + "  |  " + AppDriver.SCHOOL));
        // Log-in must also register the device id at the Store for student JB1001.
        assertTrue("device registered at the school", Store.registered("JB1001", AppRuntime.DeviceId));

        // Drains earlier intents, so the loop below checks only what the relaunch starts.
        while (nextIntent() != null) { }
        HomeActivity again = (HomeActivity) AppDriver.launch();
        // No intent started by the relaunch may target LoginActivity.
        for (Intent i; (i = nextIntent()) != null; )
            assertFalse("next start went to Login", i.getComponent().getClassName().equals(LoginActivity.class.getName()));
        assertTrue(text(again).contains(Store.s(st, "UserName")));
    }

    @Test
    public void loginChecksFieldsTermsSchoolPinAndBasePath() {
        AppDriver.launch();
        LoginActivity login = next(LoginActivity.class);
        // The base path list is filled after Login opens; the test waits for it before it clears
        // the list.
        waitFor("base path", () -> ApiUrl.LsBasePath.size() > 0);

        // no base path yet: refused; pulling to refresh fetches it
        ApiUrl.LsBasePath = new ArrayList<>();
        fill(login, AppDriver.SCHOOL, AppDriver.NIS, AppDriver.PIN);
        click(login, R.id.btLogin);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("belum terhubung"));
        // With no base path, the log-in is refused before the terms dialog is asked for.
        assertNull(terms(login));
        AppDriver.refresh(login.findViewById(R.id.lyLoginContentSwipe));
        waitFor("base path again", () -> ApiUrl.LsBasePath.size() > 0);

        // An empty school id, and then an empty PIN, each set an error on their own field.
        fill(login, "", AppDriver.NIS, AppDriver.PIN);
        click(login, R.id.btLogin);
        assertEquals("Id Sekolah belum ditentukan!", ((EditText) login.findViewById(R.id.etSchoolId)).getError().toString());
        fill(login, AppDriver.SCHOOL, AppDriver.NIS, "");
        click(login, R.id.btLogin);
        assertEquals("PIN belum ditentukan!", ((EditText) login.findViewById(R.id.etPin)).getError().toString());

        // first log-in: the terms must be ticked and accepted; cancel leaves them unaccepted
        fill(login, "JS9999", AppDriver.NIS, AppDriver.PIN);
        click(login, R.id.btLogin);
        TermCondFragment t = terms(login);
        assertNotNull("terms dialog", t);
        // Pressing OK without ticking the box sets an error on the checkbox.
        t.getView().findViewById(R.id.btTermCondOk).performClick();
        CheckBox cb = t.getView().findViewById(R.id.cbUnderstand);
        assertEquals("mohon baca dan pilih", cb.getError().toString());
        t.getView().findViewById(R.id.btTermCondCancel).performClick();
        // Runs the dialog's removal before the next click, so terms() then finds only the newly
        // shown dialog.
        login.getFragmentManager().executePendingTransactions();
        click(login, R.id.btLogin);
        t = terms(login);
        assertNotNull("terms asked again", t);
        ((CheckBox) t.getView().findViewById(R.id.cbUnderstand)).setChecked(true);
        t.getView().findViewById(R.id.btTermCondOk).performClick();
        // String.valueOf lets the wait read a null toast text without throwing.
        waitFor("unknown school", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("JS9999"));
        // After a refused log-in, the button is enabled again.
        assertTrue(login.findViewById(R.id.btLogin).isEnabled());

        fill(login, AppDriver.SCHOOL, AppDriver.NIS, "9999");
        click(login, R.id.btLogin);
        // Once accepted, the terms are not asked again on the next log-in.
        assertNull("terms accepted once", terms(login));
        waitFor("wrong PIN", () -> "PIN salah".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong PIN starts no activity.
        assertNull(nextIntent());
        assertTrue(login.findViewById(R.id.btLogin).isEnabled());
    }

    @Test
    public void howToJoinAndTermsPagesShowFromLogin() {
        AppDriver.launch();
        LoginActivity login = next(LoginActivity.class);
        click(login, R.id.tvHowSignUp);
        Activity how = next(HowLoginActivity.class);
        assertTrue(text(how).contains("Cara Bergabung"));
        assertTrue(page(how).contains("Nomor Induk Siswa (NIS)"));
        click(login, R.id.tvTermCond);
        Activity terms = next(TermCondActivity.class);
        assertTrue(text(terms).contains("Syarat dan Ketentuan"));
        assertTrue(page(terms).contains("dikelola oleh lembaga"));
    }

    /**
     * Takes the first child of lyContent as a WebView and returns the data last passed to it
     * through loadData, as recorded by Robolectric.
     */
    static String page(Activity a) {
        WebView wv = (WebView) ((ViewGroup) a.findViewById(R.id.lyContent)).getChildAt(0);
        return shadowOf(wv).getLastLoadData().data;
    }

    private static void fill(Activity a, String school, String nis, String pin) {
        type(a, R.id.etSchoolId, school);
        type(a, R.id.etNis, nis);
        type(a, R.id.etPin, pin);
    }

    /**
     * Runs pending transactions so a dialog shown just before is found by the "TermCond" tag;
     * returns null when no dialog is showing.
     */
    private static TermCondFragment terms(LoginActivity login) {
        login.getFragmentManager().executePendingTransactions();
        return (TermCondFragment) login.getFragmentManager().findFragmentByTag("TermCond");
    }
}
