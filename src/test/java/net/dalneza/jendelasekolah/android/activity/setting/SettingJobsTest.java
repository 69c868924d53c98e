/*
 * Robolectric tests that log in on a fresh device and walk through each entry of the settings
 * menu. They check both what the screens show and what the stubbed school server in Store
 * receives. Most tests log in with AppDriver.login, reach a screen through AccountSteps.settings,
 * act on views or dialogs, and then poll with waitFor because replies arrive asynchronously.
 * Account state builds up in a fixed order: verify must run before a second student can be added,
 * and addSecond before accounts can be switched or removed. Small helpers read text by id, find
 * the RecyclerView row that holds a text, and pick that row's first clickable child.
 */
package net.dalneza.jendelasekolah.android.activity.setting;

import static net.dalneza.jendelasekolah.android.AppDriver.NIS;
import static net.dalneza.jendelasekolah.android.AppDriver.PIN;
import static net.dalneza.jendelasekolah.android.AppDriver.click;
import static net.dalneza.jendelasekolah.android.AppDriver.login;
import static net.dalneza.jendelasekolah.android.AppDriver.next;
import static net.dalneza.jendelasekolah.android.AppDriver.nextIntent;
import static net.dalneza.jendelasekolah.android.AppDriver.settle;
import static net.dalneza.jendelasekolah.android.AppDriver.text;
import static net.dalneza.jendelasekolah.android.AppDriver.type;
import static net.dalneza.jendelasekolah.android.AppDriver.waitFor;
import static net.dalneza.jendelasekolah.android.activity.setting.AccountSteps.dialog;
import static net.dalneza.jendelasekolah.android.activity.setting.AccountSteps.press;
import static net.dalneza.jendelasekolah.android.activity.setting.AccountSteps.settings;
import static net.dalneza.jendelasekolah.android.activity.setting.AccountSteps.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.fragment.ConfirmRemoveAccessFragment;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.login.LoginActivity;
import net.dalneza.jendelasekolah.android.activity.login.TermCondActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.Store;

/** The settings menu and its screens, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    /**
     * The stub records for JB1001 and JB1002. Expected names, ids and topic names are built from
     * their fields instead of being written out.
     */
    private static final JsonObject BUDI = Store.student("JB1001"), SITI = Store.student("JB1002");

    /**
     * Runs before each test, so every test starts with AppDriver.grant already applied.
     */
    @Before
    public void newDevice() {
        AppDriver.grant();
    }

    @Test
    public void settingsShowVersionAndStatusAndPullAsksAgain() {
        HomeActivity home = login(NIS, PIN);
        click(home, R.id.ivMenuSetting);
        SettingMenuActivity s = next(SettingMenuActivity.class);
        // The version label joins the version and a day.month.year date with three spaces on each
        // side of the bar.
        assertEquals("v3.5.3989   |   20.AGT.2024", textOf(s, R.id.tvAppVer));
        // LastTimeFetch_VerificationStatus turns positive once the screen has asked for the
        // status, so the "not verified" text checked next comes from that reply.
        waitFor("status asked", () -> AppRuntime.LastTimeFetch_VerificationStatus > 0);
        assertEquals("belum terverifikasi", textOf(s, R.id.tvStatusVerifikasi));

        // verified at the school meanwhile: a pull within 5 s is not sent, a later one asks again
        String id = Store.verify(AppRuntime.DeviceId, Arrays.asList("Ani Wijaya", "1980-08-17", "081234567890",
                "ani@contoh.example", "2", "3273010101800001"));
        AppDriver.refresh(s.findViewById(R.id.lySwipeSettingMenu));
        // Half a second is enough for any reply to land, so the unchanged text shows that the
        // first pull sent nothing.
        settle(500);
        assertEquals("belum terverifikasi", textOf(s, R.id.tvStatusVerifikasi));
        // Waiting another five seconds moves past the window, so the second pull sends a request
        // and gets the newer status.
        settle(5000);
        AppDriver.refresh(s.findViewById(R.id.lySwipeSettingMenu));
        waitFor("verified", () -> textOf(s, R.id.tvStatusVerifikasi).equals("sudah terverifikasi"));
        // The school must receive user info for JB1001 whose first element is the id Store.verify
        // returned.
        waitFor("user info sent to the school", () -> Store.JS_USER_INFO.get("JB1001") != null
                && Store.JS_USER_INFO.get("JB1001").get(0).equals(id));
    }

    @Test
    public void termsAndInteractionFlowPagesShowFromSettings() {
        HomeActivity home = login(NIS, PIN);
        TermCondActivity t = settings(home, R.id.lyTermCond, TermCondActivity.class);
        // Each page is opened from the same Home object, so the second settings call reuses home
        // rather than the first page.
        assertTrue(text(t).contains("Syarat dan Ketentuan"));
        AlurInteraksiActivity a = settings(home, R.id.lyAlurInteraksi, AlurInteraksiActivity.class);
        assertTrue(text(a).contains("Alur Interaksi"));
        assertTrue(text(a).contains("Server sekolah menjawab"));
    }

    @Test
    public void verifiedUserIsStoredAtSchoolAndShownVerified() {
        HomeActivity home = verify(login(NIS, PIN));
        List<String> v = Store.verification(AppRuntime.DeviceId);
        // The first stored element is an id generated by the server, so the test copies it from v.
        // Day 17, month 8 and year 1980 become "1980-08-17". The phone, email and NIK follow as
        // typed.
        assertEquals(Arrays.asList(v.get(0), "Ani Wijaya", "1980-08-17", "081234567890", "ani@contoh.example", "1", "1",
                "3273010101800001"), v);
        // The session takes its UserId from the same record the school stored.
        assertEquals(v.get(0), AppRuntime.JsSession.UserId);
        click(home, R.id.ivMenuSetting);
        SettingMenuActivity s = next(SettingMenuActivity.class);
        assertEquals("sudah terverifikasi", textOf(s, R.id.tvStatusVerifikasi));
        // Once verified, the menu entry shows a toast and does not open the form again.
        click(s, R.id.lyVerifikasiAkun);
        assertEquals("Verifikasi akun sudah dilakukan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verificationRefusesWrongDateBadPhoneAndMissingFields() {
        VerifikasiAkunActivity v = settings(login(NIS, PIN), R.id.lyVerifikasiAkun, VerifikasiAkunActivity.class);
        // February 2000 allows at most 29 days, so day 30 is refused on the day field.
        refused(v, R.id.etJsUserBdDay, "Tanggal lahir tidak boleh lebih dari 29!", "30", "2", "2000", "081234567890", "a@b.example");
        refused(v, R.id.etJsUserBdMonth, "Bulan lahir harus antara 1 - 12!", "1", "13", "2000", "081234567890", "a@b.example");
        // A phone number starting with 07 is refused, while the 08 numbers used elsewhere pass.
        refused(v, R.id.etJsUserPhone, "Nomor Handphone tidak dikenali!", "1", "2", "2000", "071234567890", "a@b.example");
        refused(v, R.id.etJsUserEmail, "Email belum diisi!", "1", "2", "2000", "081234567890", "");
        // None of the four refused submissions reached the server.
        assertNull(Store.verification(AppRuntime.DeviceId));
    }

    /**
     * Submits the form with one bad value and expects the error on that field, with no
     * confirmation dialog. It then clears the field's error so the next call reads a fresh error
     * rather than a leftover one.
     */
    private static void refused(VerifikasiAkunActivity v, int field, String error, String day, String month, String year,
                                String phone, String email) {
        AccountSteps.fillVerification(v, "Ani Wijaya", "3273010101800001", day, month, year, phone, email);
        click(v, R.id.btVerifikasi);
        assertEquals(error, String.valueOf(((EditText) v.findViewById(field)).getError()));
        assertNull("no confirmation", dialog("Data sudah benar?"));
        ((EditText) v.findViewById(field)).setError(null);
    }

    @Test
    public void addAccountNeedsVerificationAndShowsSecondStudent() {
        HomeActivity home = login(NIS, PIN);
        click(home, R.id.ivMenuSetting);
        click(next(SettingMenuActivity.class), R.id.lyTambahAkunSiswa);
        // An unverified user gets a toast, and no screen is started.
        assertEquals("Akun belum terverifikasi. Silahkan verifikasi akun dahulu!", ShadowToast.getTextOfLatestToast());
        assertNull(nextIntent());

        // verify comes first because adding an account needs a verified user.
        home = addSecond(verify(home));
        assertTrue(text(home).contains(Store.s(SITI, "UserName")));
        assertTrue(text(home).contains(Store.s(SITI, "UserId")));
        // The server now lists JB1002 on this device too.
        assertTrue(Store.registered("JB1002", AppRuntime.DeviceId));
    }

    /** Adds the second student of the school (refusing the one already stored first); returns Home showing it. */
    private static HomeActivity addSecond(HomeActivity home) {
        // Typing the first student's NIS again is expected to show the "already registered"
        // dialog. Only after it is dismissed does the second NIS and PIN go in.
        TambahAkunActivity t = settings(home, R.id.lyTambahAkunSiswa, TambahAkunActivity.class);
        type(t, R.id.etSchoolId, AppDriver.SCHOOL);
        type(t, R.id.etNis, NIS);
        type(t, R.id.etPin, PIN);
        click(t, R.id.btTambahAkun);
        press(dialog("Akun " + NIS + " sudah terdaftar!"), AlertDialog.BUTTON_POSITIVE);
        type(t, R.id.etNis, AppDriver.NIS2);
        type(t, R.id.etPin, AppDriver.PIN2);
        click(t, R.id.btTambahAkun);
        // The success message names the student from the SITI record, for example "Akun <UserName>
        // telah berhasil didaftarkan!".
        String done = "Akun " + Store.s(SITI, "UserName") + " telah berhasil didaftarkan!";
        // The success dialog appears only after the server replies, so it is polled.
        waitFor("account added", () -> dialog(done) != null);
        press(dialog(done), AlertDialog.BUTTON_POSITIVE);
        return AppDriver.home(AppDriver.started());
    }

    @Test
    public void switchAccountListsStoredAccountsAndShowsPickedOne() {
        HomeActivity home = addSecond(verify(login(NIS, PIN)));
        click(home, R.id.lyPilihSiswa);
        // Runs the pending transaction now, so the PilihLoginFragment found by tag already has a
        // view.
        home.getFragmentManager().executePendingTransactions();
        View list = home.getFragmentManager().findFragmentByTag("PilihLoginFragment").getView();
        // Each entry reads as name followed by the NIS in brackets, for example "<UserName> (" +
        // NIS + ")".
        waitFor("accounts listed", () -> text(list).contains(Store.s(BUDI, "UserName") + " (" + NIS + ")")
                && text(list).contains(Store.s(SITI, "UserName") + " (" + AppDriver.NIS2 + ")"));
        // After addSecond the second student is the active account, so picking it only shows the
        // "already chosen" toast.
        clickable(row(list, Store.s(SITI, "UserName")), ImageView.class).performClick();
        assertEquals("Akun " + Store.s(SITI, "UserName") + " sudah terpilih", ShadowToast.getTextOfLatestToast());
        // Picking the other student restarts Home, which is why Home is taken again from
        // AppDriver.started.
        clickable(row(list, Store.s(BUDI, "UserName")), ImageView.class).performClick();
        HomeActivity again = AppDriver.home(AppDriver.started());
        assertTrue(text(again).contains(Store.s(BUDI, "UserName")));
        assertEquals("JB1001", AppRuntime.StudentSession.DalnezaId);
    }

    @Test
    public void manageAccountsRemovesOtherAccountHereAndAtServerButNotActiveOne() {
        HomeActivity home = addSecond(verify(login(NIS, PIN)));
        // Topic names are SchoolId.kind.value. With SchoolId JS0001 and IdKelas 11 the class topic
        // is "JS0001.BS03.11".
        String budiClass = topic(BUDI, "BS03", "IdKelas"), budiLevel = topic(BUDI, "BS02", "IdTingkat");
        String sitiClass = topic(SITI, "BS03", "IdKelas"), dept = topic(BUDI, "BS01", "IdDepartemen");
        // The test waits until all four topics are subscribed, so their absence later comes from
        // the removal and not from a slow subscription.
        waitFor("topics of both subscribed", () -> topics().containsAll(Arrays.asList(budiClass, budiLevel, sitiClass, dept)));
        KelolaAkunActivity k = settings(home, R.id.lyKelolaAkunSiswa, KelolaAkunActivity.class);
        View list = k.findViewById(R.id.lyDaftarAkun);
        waitFor("accounts listed", () -> text(list).contains(Store.s(BUDI, "UserName")) && text(list).contains(Store.s(SITI, "UserName")));

        // The second student is active, so its delete button only shows the refusal dialog.
        clickable(row(list, Store.s(SITI, "UserName")), Button.class).performClick();
        press(dialog("Tidak dapat menghapus akun yang sedang aktif!"), AlertDialog.BUTTON_POSITIVE);
        clickable(row(list, Store.s(BUDI, "UserName")), Button.class).performClick();
        // Confirming deletes the first student's account on this device and at the server.
        press(dialog("Hapus akun ini?"), AlertDialog.BUTTON_POSITIVE);
        waitFor("removed", () -> !text(list).contains(Store.s(BUDI, "UserName")));
        assertTrue(text(list).contains(Store.s(SITI, "UserName")));
        assertFalse("removed at the server", Store.registered("JB1001", AppRuntime.DeviceId));
        assertTrue(Store.registered("JB1002", AppRuntime.DeviceId));
        Set<String> t = topics();
        // The removed account's class and level topics are dropped. The department topic stays
        // because the remaining account's records give the same one.
        assertFalse(t.contains(budiClass));
        assertFalse(t.contains(budiLevel));
        assertTrue("still needed by the other account", t.contains(dept) && t.contains(sitiClass));
    }

    /**
     * Builds a topic name from a student record: its SchoolId, then kind, then the value of field,
     * joined by dots.
     */
    private static String topic(JsonObject st, String kind, String field) {
        return Store.s(st, "SchoolId") + "." + kind + "." + Store.s(st, field);
    }

    private static Set<String> topics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    @Test
    public void devicesWithAccessListFetchUserAndReportRemoval() {
        // Unregisters every device of JB1001 first, with element 3 as the device id, so the list
        // holds only the devices this test adds.
        for (List<String> d : Store.devices("JB1001")) Store.unregister("JB1001", d.get(3));
        String other = "DEV-H6-LAIN";
        // A second device is registered and verified directly in the store, with its own user, so
        // its row can fetch a different person.
        Store.register("JB1001", other, "Tablet Keluarga", "ponsel kedua");
        Store.verify(other, Arrays.asList("Rina Lestari", "1982-03-05", "081398765432", "rina@contoh.example", "2", "3273010503820002"));
        DaftarAksesActivity d = settings(verify(login(NIS, PIN)), R.id.lyDaftarAksesAkunSiswa, DaftarAksesActivity.class);
        View list = d.findViewById(R.id.lyDaftarAkses);
        waitFor("devices listed", () -> text(list).contains("Tablet Keluarga"));
        // The title names the student and NIS of the logged-in account.
        assertEquals("Daftar Pengakses Akun " + Store.s(BUDI, "UserName") + " (" + NIS + ")", textOf(d, R.id.tvReportTitle));
        // Each device row shows elements 0, 2 and 1 of the server's device entry, one per line in
        // that order.
        for (List<String> dev : Store.devices("JB1001"))
            assertTrue(text(list).contains(dev.get(0) + "\n" + dev.get(2) + "\n" + dev.get(1)));
        // The row of this device already carries the verified user's phone after verify.
        assertTrue("own device shows its user", text(row(list, "Ani Wijaya")).contains("081234567890"));

        // The row's first clickable Button asks the server for that device's user, which then
        // appears as name, birth date and phone on separate lines.
        clickable(row(list, "Tablet Keluarga"), Button.class).performClick();
        waitFor("user of the other device", () -> text(row(list, "Tablet Keluarga")).contains("Rina Lestari\n1982-03-05\n081398765432"));
        assertTrue(text(row(list, "Tablet Keluarga")).contains("Orangtua / Wali"));

        // The Button whose text contains "lapor" opens the ConfirmRemove fragment. Pending
        // transactions run next so its view exists.
        AccountSteps.views(row(list, "Tablet Keluarga"), Button.class, "lapor").get(0).performClick();
        d.getFragmentManager().executePendingTransactions();
        View f = ((ConfirmRemoveAccessFragment) d.getFragmentManager().findFragmentByTag("ConfirmRemove")).getView();
        ((EditText) f.findViewById(R.id.etNoHp)).setText("0812345");
        // "0812345" has 7 digits, one short of the 8-digit minimum.
        f.findViewById(R.id.btSimpan).performClick();
        assertEquals("Panjang no HP minimal 8 digit!", String.valueOf(((EditText) f.findViewById(R.id.etNoHp)).getError()));
        ((EditText) f.findViewById(R.id.etNoHp)).setText("081298765432");
        ((EditText) f.findViewById(R.id.etAlasan)).setText("dijual");
        // "dijual" has 6 characters, below the 10-character minimum, while the phone now passes.
        f.findViewById(R.id.btSimpan).performClick();
        assertEquals("Panjang alasan minimal 10 karakter!", String.valueOf(((EditText) f.findViewById(R.id.etAlasan)).getError()));
        // Neither refused attempt reached the server.
        assertNull(Store.removalRequest("JB1001", other));
        ((EditText) f.findViewById(R.id.etAlasan)).setText("tablet sudah dijual");
        // "tablet sudah dijual" has 19 characters, so the form is sent and the acceptance dialog
        // follows.
        f.findViewById(R.id.btSimpan).performClick();
        waitFor("request received", () -> dialog("hapus akses telah diterima") != null);
        // The stored request holds the phone at index 0 and the reason at index 1.
        String[] req = Store.removalRequest("JB1001", other);
        assertEquals(Arrays.asList("081298765432", "tablet sudah dijual"), Arrays.asList(req[0], req[1]));

        // the device is gone from the server before a second request: the refusal is shown, not an acceptance
        Store.unregister("JB1001", other);
        // The same row's button opens a fresh fragment, so every field is filled again before
        // saving.
        AccountSteps.views(row(list, "Tablet Keluarga"), Button.class, "lapor").get(0).performClick();
        d.getFragmentManager().executePendingTransactions();
        View g = ((ConfirmRemoveAccessFragment) d.getFragmentManager().findFragmentByTag("ConfirmRemove")).getView();
        ((EditText) g.findViewById(R.id.etNoHp)).setText("081298765432");
        ((EditText) g.findViewById(R.id.etAlasan)).setText("tablet sudah dijual");
        g.findViewById(R.id.btSimpan).performClick();
        waitFor("refusal", () -> ShadowToast.showedToast("Perangkat tidak terdaftar"));
    }

    @Test
    public void connectionTestPingsFiveTimesCountsAndStops() {
        // Connection test, expecting the school's full name from the SCHOOL record as the header.
        TestConnActivity t = settings(login(NIS, PIN), R.id.lyTestConn, TestConnActivity.class);
        String school = Store.s(Store.school(AppDriver.SCHOOL), "SchoolFullName");
        assertEquals(school, textOf(t, R.id.tvSchoolName));
        click(t, R.id.btTestConnStartStop);
        // While pings run, the button reads Stop.
        assertEquals("Stop", textOf(t, R.id.btTestConnStartStop));
        // A finished run of five pings ends with "  --- selesai ---", written with two leading
        // spaces.
        waitFor("five pings", () -> pings(t).contains("  --- selesai ---"));
        assertEquals("Berhasil: 5", textOf(t, R.id.tvTestConnDataSuccess));
        assertEquals("Gagal: 0", textOf(t, R.id.tvTestConnDataFailed));
        assertEquals("PING " + school, pings(t).get(0));
        // Every successful ping adds a line such as "  Reply 0.12 s".
        assertEquals(5, pings(t).stream().filter(p -> p.matches("  Reply [0-9.]+ s")).count());
        // After the fifth ping the button reads Start again without being pressed.
        assertEquals("Start", textOf(t, R.id.btTestConnStartStop));

        // Start then an immediate Stop leaves the button at Start. Three seconds later the log
        // holds "--- selesai ---" without the leading spaces, and fewer than five replies.
        click(t, R.id.btTestConnStartStop);
        click(t, R.id.btTestConnStartStop);
        assertEquals("Start", textOf(t, R.id.btTestConnStartStop));
        settle(3000);
        assertTrue(pings(t).contains("--- selesai ---"));
        // The whole list is the failure message, so a failure shows every line.
        assertTrue(pings(t).toString(), pings(t).stream().filter(p -> p.startsWith("  Reply")).count() < 5);
    }

    /**
     * Reads every adapter item as text, in adapter order.
     */
    private static List<String> pings(TestConnActivity t) {
        ListView lv = t.findViewById(R.id.lvTestConnList);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(String.valueOf(lv.getAdapter().getItem(i)));
        return l;
    }

    @Test
    public void errorLogListsEntryOpensDetailAndSendsItOnce() {
        HomeActivity home = login(NIS, PIN);
        // The entry is logged before the screen opens, so the list must include it on first load.
        ErrorHandler.Log("UjiH6.sumber", "pesan uji kesalahan", new IllegalStateException("rincian uji"));
        ErrorLogActivity e = settings(home, R.id.lyErrorLog, ErrorLogActivity.class);
        View list = e.findViewById(R.id.lyContent);
        waitFor("entry listed", () -> text(list).contains("UjiH6.sumber\npesan uji kesalahan"));

        // The row's first clickable ImageView opens the detail screen.
        AccountSteps.views(row(list, "UjiH6.sumber"), ImageView.class, "").stream().filter(View::hasOnClickListeners)
                .findFirst().get().performClick();
        ErrorLogRincianActivity r = next(ErrorLogRincianActivity.class);
        // The detail shows source and message on separate lines, followed by the exception's class
        // and text.
        assertTrue(text(r).contains("UjiH6.sumber\npesan uji kesalahan\n"));
        assertTrue(text(r).contains("IllegalStateException: rincian uji"));

        // Only clickable icons are kept, so index 1 is the second clickable icon of the row.
        List<ImageView> icons = new ArrayList<>(AccountSteps.views(row(list, "UjiH6.sumber"), ImageView.class, ""));
        icons.removeIf(i -> !i.hasOnClickListeners());
        icons.get(1).performClick();
        press(dialog("Kirim informasi kesalahan ini?"), AlertDialog.BUTTON_POSITIVE);
        waitFor("sent", () -> "Terkirim".equals(ShadowToast.getTextOfLatestToast()));
        // The server must hold an entry for JB1001 at this school whose Data contains the logged
        // source and message.
        assertTrue(Store.ERROR_LOGS.stream().anyMatch(j -> Store.s(j, "DalnezaId").equals("JB1001")
                && Store.s(j, "SchoolId").equals(AppDriver.SCHOOL) && Store.s(j, "Data").contains("UjiH6.sumber\npesan uji kesalahan")));
        // Sending the same entry a second time shows the "already sent" dialog instead.
        icons.get(1).performClick();
        assertTrue(dialog("sudah pernah dikirimkan") != null);
    }

    @Test
    public void logoutTellsServerMarksAccountAndReturnsToLogin() {
        HomeActivity home = login(NIS, PIN);
        // The device id in use at log-in, checked below against the server's logout and
        // registration records.
        String dev = AppRuntime.DeviceId;
        click(home, R.id.ivMenuSetting);
        click(next(SettingMenuActivity.class), R.id.lyLogout);
        // The dialog is matched by the start of its message, "Keluar dari".
        press(dialog("Keluar dari"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), AppDriver.started().getComponent().getClassName());
        // Each LOGOUTS entry holds the student id at index 0 and the device id at index 1.
        assertTrue(Store.LOGOUTS.stream().anyMatch(l -> l[0].equals("JB1001") && l[1].equals(dev)));
        assertFalse(Store.registered("JB1001", dev));
        // After logout, a new launch lands on the log-in screen again.
        AppDriver.launch();
        next(LoginActivity.class);
    }

    @Test
    public void verificationSmsScreenShowsTextAndHandsItToSmsApp() {
        // Each recipient is a number followed by its label.
        List<List<String>> to = Arrays.asList(Arrays.asList("081234500001", "Tata Usaha"), Arrays.asList("081234500002", "Wali Kelas"));
        String msg = "VERIFIKASI JB1001 Ani Wijaya";
        Gson g = new Gson();
        // The extra "datasms" is a JSON array of two strings. The first is itself the JSON of the
        // recipient list, and the second is the message.
        KirimSmsActivity k = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), KirimSmsActivity.class)
                .putExtra("datasms", g.toJson(Arrays.asList(g.toJson(to), msg))));
        assertEquals(msg, textOf(k, R.id.tvPesanSms));
        Spinner sp = k.findViewById(R.id.spNomorTujuan);
        // The spinner shows each recipient as label, bar, number, in list order.
        assertEquals("Tata Usaha | 081234500001", sp.getAdapter().getItem(0));
        assertEquals("Wali Kelas | 081234500002", sp.getAdapter().getItem(1));
        click(k, R.id.btKirimSms);
        Intent sms = nextIntent();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS goes to the number of the selected spinner entry, as an smsto: address.
        assertEquals("smsto:" + to.get(sp.getSelectedItemPosition()).get(0), sms.getDataString());
        assertEquals(msg, sms.getStringExtra("sms_body"));

        // Back asks whether the SMS was sent. No keeps the screen open, and yes finishes it and
        // sets SmsVerificationSent.
        k.onBackPressed();
        press(dialog("Apakah SMS Verifikasi sudah dikirim?"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(k.isFinishing());
        k.onBackPressed();
        press(dialog("Apakah SMS Verifikasi sudah dikirim?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(k.isFinishing());
        assertTrue(AppRuntime.SmsVerificationSent);
    }

    /**
     * Text of the TextView with the given id in a.
     */
    private static String textOf(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The grid row (a child of the grid's RecyclerView) holding the text. */
    private static View row(View grid, String text) {
        // Uses the first shown TextView containing text, so an absent text fails here with an
        // index error. From there it climbs parents until the direct child of a RecyclerView.
        View v = AccountSteps.views(grid, TextView.class, text).get(0);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /**
     * First view of cls inside row that has a click listener. Throws NoSuchElementException when
     * the row has none.
     */
    private static <T extends View> T clickable(View row, Class<T> cls) {
        return AccountSteps.views(row, cls, "").stream().filter(View::hasOnClickListeners).findFirst().get();
    }
}
