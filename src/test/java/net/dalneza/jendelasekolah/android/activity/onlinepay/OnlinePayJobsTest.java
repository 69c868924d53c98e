/*
 * Robolectric tests of online payment for a user not yet verified: Home's quick-info panel, the
 * payment menu, history, bank accounts, how-to-pay, terms, and the refusals and server errors
 * around checkout. Expected values come from pay() and stub.Store rather than fixed numbers, so
 * billsTotal recomputes the bills' sum from the data each time it is called. A test that needs a
 * different server answer edits that data, acts, and restores it in a finally block, because the
 * data is shared by the later tests. refusedBill and pick wrap steps that several assertions need:
 * opening a bill without getting a confirmation dialog, and choosing a month in the history.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import static net.dalneza.jendelasekolah.android.AppDriver.click;
import static net.dalneza.jendelasekolah.android.AppDriver.next;
import static net.dalneza.jendelasekolah.android.AppDriver.text;
import static net.dalneza.jendelasekolah.android.AppDriver.waitFor;
import static net.dalneza.jendelasekolah.android.activity.onlinepay.OnlinePaySteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.IuranSukarelaRekapActivity;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Online payment from Home for an app user not yet verified, its refusals and errors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OnlinePayJobsTest {
    /**
     * Adds billTotal over all of JB1001's bills, read fresh on each call, so a bill added later in
     * a test is counted.
     */
    private static int billsTotal() {
        int sum = 0;
        for (JsonElement b : pay("JB1001").getAsJsonArray("bills")) sum += billTotal(b.getAsJsonObject());
        return sum;
    }

    @Test
    public void homePanelCountsTilesWithEntriesAndReloadLink() {
        HomeActivity h = home(false);
        int bills = pay("JB1001").getAsJsonArray("bills").size();
        // Counts are shown with their unit, "N tagihan", and the sum as rp of the bills' total.
        assertEquals(bills + " tagihan", txt(h, R.id.tvQuickInfoJumlahTagihan));
        assertEquals(rp(billsTotal()), txt(h, R.id.tvQuickInfoTotalTagihan));
        assertEquals("0 transaksi", txt(h, R.id.tvQuickInfoJumlahKonfirmasi));
        assertEquals("0 transaksi", txt(h, R.id.tvQuickInfoVerifikasiCount));
        assertEquals("0 item", txt(h, R.id.tvQuickInfoJumlahKeranjang));

        // Each of these tiles has a count of 0, so a click must queue no intent; the bills tile
        // below has entries and opens its list.
        click(h, R.id.lyQuickInfoKirimBukti);
        click(h, R.id.lyQuickInfoStatusPayment);
        click(h, R.id.lyQuickInfoKeranjang);
        assertNull("a tile with a count of 0 opened a screen", AppDriver.nextIntent());
        click(h, R.id.lyQuickInfoTagihan);
        next(TagihanActivity.class);

        // the school switches online payment off: the reload link hides the panel
        View panel = h.findViewById(R.id.lyQuickInfoPaymentPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // serviceEnable "0" in the server's answer makes Home hide the whole payment panel after a
        // reload.
        pay().addProperty("serviceEnable", "0");
        try {
            reloadPause();
            click(h, R.id.tvMuatUlangPaymentInfo);
            waitFor("panel hidden", () -> panel.getVisibility() == View.GONE);
        } finally {
            // Switched back on even when the wait fails, since every later test needs the panel.
            pay().addProperty("serviceEnable", "1");
        }
    }

    @Test
    public void paymentMenuHeaderTilesEntriesAndPullToReload() {
        HomeActivity h = home(false);
        click(h, R.id.lyPgPembayaran);
        OnlinePayMainActivity m = next(OnlinePayMainActivity.class);
        JsonObject school = stub.Store.school(AppDriver.SCHOOL);
        assertEquals(school.get("SchoolFullName").getAsString(), txt(m, R.id.tvSchoolFullName));
        assertEquals("SMAN1CTH  |  JS0001", txt(m, R.id.tvSchoolName));
        // The name is followed by a non-breaking space (U+00A0), part of the shown text.
        assertEquals(AppDriver.NAME + "\u00A0", txt(m, R.id.tvUserName));
        assertEquals(AppDriver.NIS, txt(m, R.id.tvUserId));
        int bills = pay("JB1001").getAsJsonArray("bills").size();
        assertEquals(bills + " tagihan", txt(m, R.id.tvQuickInfoJumlahTagihan));
        assertEquals(rp(billsTotal()), txt(m, R.id.tvQuickInfoTotalTagihan));
        assertEquals("0 item", txt(m, R.id.tvQuickInfoJumlahKeranjang));

        // Parallel arrays: clicking entries[i] must queue an intent for screens[i].
        int[] entries = { R.id.lyQuickInfoTagihan, R.id.lyPgBank, R.id.lyPgCara, R.id.lyPgSyarat, R.id.lyPgRiwayat };
        Class<?>[] screens = { TagihanActivity.class, DaftarBankActivity.class, CaraBayarActivity.class,
                TermCondPaymentGatewayActivity.class, RiwayatTransActivity.class };
        for (int i = 0; i < entries.length; i++) {
            click(m, entries[i]);
            // nextIntent consumes the intent, so each pass of the loop sees only the one its click
            // produced.
            assertEquals(screens[i].getName(), AppDriver.nextIntent().getComponent().getClassName());
        }
        click(m, R.id.lyQuickInfoKeranjang);
        click(m, R.id.lyQuickInfoKirimBukti);
        assertNull(AppDriver.nextIntent());

        // the school issues one more bill; a pull on the menu shows it
        JsonArray list = pay("JB1001").getAsJsonArray("bills");
        // A deep copy with a new nomor makes a third bill without changing the second one it was
        // copied from.
        JsonObject extra = list.get(1).getAsJsonObject().deepCopy();
        extra.addProperty("nomor", "TG-1001-2612-03");
        list.add(extra);
        try {
            reloadPause();
            // Pulling the swipe-refresh layout reloads the menu's counters.
            pull(m.findViewById(R.id.lyReportSwipeRefresh));
            waitFor("three bills", () -> txt(m, R.id.tvQuickInfoJumlahTagihan).equals((bills + 1) + " tagihan"));
            // billsTotal now includes the extra bill, since it reads the same list.
            assertEquals(rp(billsTotal()), txt(m, R.id.tvQuickInfoTotalTagihan));
        } finally {
            // Removed by the same object so the list is back to its original bills.
            list.remove(extra);
        }
    }

    @Test
    public void historyOfAMonthOneTransactionWithItemsAndAnEmptyMonth() {
        HomeActivity h = home(false);
        click(h, R.id.lyPgPembayaran);
        click(next(OnlinePayMainActivity.class), R.id.lyPgRiwayat);
        RiwayatTransActivity r = next(RiwayatTransActivity.class);
        JsonObject paid = pay("JB1001").getAsJsonArray("history").get(0).getAsJsonObject();
        List<String> row = strings(paid.get("row"));          // [id, nomor, info, metode, "yyyy-MM-dd ...", jumlah, ...]
        // The date field starts "yyyy-MM-dd", so characters 5 to 6 are the month and 0 to 3 the
        // year.
        pick(r, row.get(4).substring(5, 7), row.get(4).substring(0, 4));
        textView(r, "Lihat").performClick();
        waitFor("transaction " + row.get(1), () -> row(r, row.get(1)) != null);
        View card = row(r, row.get(1));
        assertEquals(row.get(2), ((TextView) card.findViewById(R.id.tvTransaksi)).getText().toString());
        // Index 5 is the amount, shown through rp as on the card.
        assertEquals(rp(Long.parseLong(row.get(5))), ((TextView) card.findViewById(R.id.tvJumlah)).getText().toString());
        assertEquals("Selesai", ((TextView) card.findViewById(R.id.tvStatus)).getText().toString());

        card.findViewById(R.id.tvSubMenu1).performClick();
        RiwayatTransRincianActivity d = next(RiwayatTransRincianActivity.class);
        long total = 0;
        for (JsonElement i : paid.getAsJsonArray("items")) {
            List<String> it = strings(i);
            // Each item contributes field 2 less field 3: an item of 100000 with 20000 in field 3
            // adds 80000.
            total += Long.parseLong(it.get(2)) - Long.parseLong(it.get(3));
            waitFor("item " + it.get(1), () -> text(d).contains(it.get(1)));
        }
        assertTrue(text(d).contains("TOTAL\n" + rp(total)));

        // a month without transactions
        pick(r, "09", row.get(4).substring(0, 4));
        textView(r, "Lihat").performClick();
        waitFor("empty month", () -> "Belum ada data riwayat transaksi".equals(ShadowToast.getTextOfLatestToast()));
        // The earlier month's card must be gone once the empty month is shown.
        assertNull(row(r, row.get(1)));
    }

    @Test
    public void bankAccountsOfTheStudentsDepartmentAndATapCopiesTheNumber() {
        HomeActivity h = home(false);
        click(h, R.id.lyPgPembayaran);
        click(next(OnlinePayMainActivity.class), R.id.lyPgBank);
        DaftarBankActivity b = next(DaftarBankActivity.class);
        String number = strings(pay().getAsJsonArray("banks").get(0)).get(1);
        waitFor("accounts", () -> row(b, number) != null);
        // Accounts are filtered by the student's department.
        String dept = stub.Store.student("JB1001").get("IdDepartemen").getAsString();
        for (JsonElement e : pay().getAsJsonArray("banks")) {
            List<String> bank = strings(e);
            // Field 4 of a bank is its department: empty shows it to every student, otherwise only
            // to that department.
            boolean shown = bank.get(4).isEmpty() || bank.get(4).equals(dept);
            // The account number is the assertion's message, so a failure names the bank that was
            // wrongly shown or hidden.
            assertEquals(bank.get(1), shown, row(b, bank.get(1)) != null);
            if (shown) assertTrue(text(row(b, bank.get(1))).contains(bank.get(0) + "\n" + bank.get(1) + "\n" + bank.get(2)));
        }
        // A tap on the number copies it to the clipboard.
        textView(b, number).performClick();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(number, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void howToPaySectionsOpenAndCloseAndShowAgainFromCache() {
        HomeActivity h = home(false);
        click(h, R.id.lyPgPembayaran);
        OnlinePayMainActivity m = next(OnlinePayMainActivity.class);
        click(m, R.id.lyPgCara);
        CaraBayarActivity c = next(CaraBayarActivity.class);
        List<TextView> s = sections(c);
        JsonArray info = pay().getAsJsonArray("caraBayar");
        waitFor("instructions", () -> !s.get(1).getText().toString().equals("-"));
        for (int i = 0; i < 3; i++) {
            // Opening header i must leave only body i visible, like an accordion.
            s.get(2 * i).performClick();
            for (int j = 0; j < 3; j++) assertEquals(i == j ? View.VISIBLE : View.GONE, s.get(2 * j + 1).getVisibility());
            assertEquals(plain(info.get(i).getAsString()), s.get(2 * i + 1).getText().toString());
        }
        // Header 2 was the last one opened in the loop, so a second click closes it.
        s.get(4).performClick();
        assertEquals(View.GONE, s.get(5).getVisibility());

        c.finish();
        // info still refers to the removed array and is used below both to compare and to restore.
        pay().remove("caraBayar");                            // the server can't answer now: shown from the cache
        try {
            click(m, R.id.lyPgCara);
            List<TextView> s2 = sections(next(CaraBayarActivity.class));
            AppDriver.settle(1000);
            // No error dialog, though the server has no instructions to return.
            assertNull(dialogMessage());
            for (int i = 0; i < 3; i++) assertEquals(plain(info.get(i).getAsString()), s2.get(2 * i + 1).getText().toString());
        } finally {
            pay().add("caraBayar", info);
        }
    }

    @Test
    public void paymentTermsPageShows() {
        HomeActivity h = home(false);
        click(h, R.id.lyPgPembayaran);
        click(next(OnlinePayMainActivity.class), R.id.lyPgSyarat);
        TermCondPaymentGatewayActivity t = next(TermCondPaymentGatewayActivity.class);
        assertTrue(text(t).contains("Syarat dan Ketentuan"));
        // views collects the WebViews under the window; the shadow records the HTML passed to
        // loadData.
        WebView page = views(t.getWindow().getDecorView(), WebView.class).get(0);
        assertTrue(Shadows.shadowOf(page).getLastLoadData().data.contains("Kami tidak terlibat dalam proses transfer dana"));
    }

    @Test
    public void checkoutAndCartRefusedToTheUnverifiedUser() {
        HomeActivity h = home(false);
        // Opens the bill and its Checkout; for this user no confirmation dialog may appear.
        refusedBill(h, "TG-1001-2612-01");
        assertEquals("Silahkan verifikasi akun dahulu", ShadowToast.getTextOfLatestToast());
        CacheDataManager.clear(Tag.REPORT_IDENTITY_2);   // as Home's menu opens the voluntary contributions recap
        IuranSukarelaRekapActivity rk = AppDriver.start(new Intent(h, IuranSukarelaRekapActivity.class));
        waitFor("recap", () -> row(rk, "Infaq Pembangunan Masjid") != null);
        // Cleared so the check reads the toast raised by the recap's pay icon, not the earlier
        // one.
        ShadowToast.reset();
        icons(row(rk, "Infaq Pembangunan Masjid")).get(1).performClick();
        assertEquals("Silahkan verifikasi akun dahulu", ShadowToast.getTextOfLatestToast());
        // No amount dialog is started for the unverified user.
        assertNull(AppDriver.nextIntent());
    }

    @Test
    public void checkoutRefusedToTheDemoAccount() {
        JsonObject school = stub.Store.school(AppDriver.SCHOOL);
        // Only the login inside home() sees the demo value; the value is restored at once, so the
        // refusal below comes from the state set up at login.
        school.addProperty("ClientUsage", "0");                  // the school's account is a demo one
        HomeActivity h;
        try {
            h = home(false);
        } finally {
            school.addProperty("ClientUsage", "1");
        }
        refusedBill(h, "TG-1001-2612-01");
        assertEquals("Maaf, fitur ini tidak tersedia untuk akun demo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorOnTheBillsListShowsItsMessage() {
        HomeActivity h = home(false);
        JsonObject students = pay().getAsJsonObject("students");
        // The removed entry is kept so the finally block can put it back.
        JsonElement st = students.remove("JB1001");            // the school takes the student off online payment
        try {
            click(h, R.id.lyQuickInfoTagihan);
            TagihanActivity t = next(TagihanActivity.class);
            waitFor("error box", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
            // The server's message is shown as it came, in an error box.
            assertEquals("Siswa JB1001 tidak terdaftar pada pembayaran online /j3ep62/", dialogMessage());
            // No bill row is listed when the server refuses.
            assertNull(row(t, "TG-1001"));
        } finally {
            students.add("JB1001", st);
        }
    }

    /** Home's bills tile, the bill, its Checkout button: nothing opens when it is refused. */
    private static void refusedBill(HomeActivity h, String nomor) {
        TagihanRincianActivity r = openBill(h, nomor);
        // Runs any queued fragment transaction first, so a dialog added by the click would be
        // found.
        r.getFragmentManager().executePendingTransactions();
        assertNull(r.getFragmentManager().findFragmentByTag("ConfirmCheckout"));
    }

    /** Month ("01".."12") and year in the history's two spinners. */
    private static void pick(RiwayatTransActivity r, String month, String year) {
        // Spinner 0 holds the months and spinner 1 the years, in that order in the view tree.
        List<Spinner> sp = views(r.getWindow().getDecorView(), Spinner.class);
        // Months are zero-based in the spinner: "09" selects position 8.
        sp.get(0).setSelection(Integer.parseInt(month) - 1);
        for (int i = 0; i < sp.get(1).getCount(); i++)
            if (sp.get(1).getItemAtPosition(i).equals(year)) sp.get(1).setSelection(i);
        // Lets the selection listeners run before the caller clicks Lihat.
        AppDriver.settle(200);
    }
}
