/*
 * Robolectric tests that drive a verified user from Home through checkout of one bill, and of a
 * cart filled from the voluntary contributions recap, and check every amount shown against the
 * payment data from pay() and the report data in stub.Store. Each test first reads Home's
 * quick-info counters. After the checkout it compares the payment menu's counters with those
 * starting values plus what was checked out, so the assertions hold whatever earlier tests left
 * behind. checkoutBill and confirmCheckout share the path from a bill, or from the cart list,
 * through the ConfirmCheckout dialog to CheckoutActivity. controller builds the activity from the
 * next started intent, so a test can pause and resume it itself. Tests that change the server's
 * answers put them back in finally blocks.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import static net.dalneza.jendelasekolah.android.AppDriver.click;
import static net.dalneza.jendelasekolah.android.AppDriver.next;
import static net.dalneza.jendelasekolah.android.AppDriver.text;
import static net.dalneza.jendelasekolah.android.AppDriver.waitFor;
import static net.dalneza.jendelasekolah.android.activity.onlinepay.OnlinePaySteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.IuranSukarelaRekapActivity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.TunggakanIuranWajibActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Checkout of a bill and of the payment cart, by a verified app user, and the amount checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OnlinePayCheckoutTest {
    @Test
    public void billCheckoutEndsOnTheThankYouPageAndWaitsForAReceipt() {
        // true gives the user the checkout is open to; OnlinePayJobsTest uses home(false) to show
        // the refusals.
        HomeActivity h = home(true);
        // The first of JB1001's bills; its nomor and billTotal are what the thank-you page and the
        // counters are later checked against.
        JsonObject bill = pay("JB1001").getAsJsonArray("bills").get(0).getAsJsonObject();
        // Captured before checkout so the later checks are relative: waiting must grow by one and
        // bills must drop by one.
        int bills = number(h, R.id.tvQuickInfoJumlahTagihan), waiting = number(h, R.id.tvQuickInfoJumlahKonfirmasi);
        int waitingSum = number(h, R.id.tvQuickInfoTotalKonfirmasi);
        // The controller, not just the activity, is kept because the test drives the page's
        // lifecycle below.
        ActivityController<CheckoutActivity> cc = checkoutBill(h, bill);
        CheckoutActivity c = cc.get();
        String thanks = text(c);
        assertTrue(thanks.contains("Konfirmasi pembayaran " + bill.get("nomor").getAsString() + " telah kami terima"));
        assertTrue(thanks.contains("Lakukan pembayaran sebesar " + rp(billTotal(bill))));
        // Both sections are opened before waiting, since the bank account and the instructions
        // only show once their sections are expanded.
        textView(c, "Rekening Pembayaran").performClick();
        textView(c, "Cara Pembayaran").performClick();
        // Index 1 of a bank entry is its account number, the same field DaftarBankActivity copies
        // on a tap.
        waitFor("banks and instructions", () -> text(c).contains(strings(pay().getAsJsonArray("banks").get(0)).get(1)));
        assertTrue(text(c).contains(plain(pay().getAsJsonArray("caraBayar").get(0).getAsString())));

        // the user leaves for the bank's app and comes back: the page stays, nothing is sent again
        String page = text(c);
        // A full stop and restart, as when the user switches apps, must neither rebuild the page
        // nor repeat the checkout request.
        cc.pause().stop();
        cc.restart().start().resume();
        // Gives any request a late lifecycle callback might send time to finish before the page
        // text is compared.
        AppDriver.settle(2000);
        assertEquals(page, text(c));

        // a reload of the bank list that the server refuses leaves the thank-you page in place
        stub.StubServer.op("LsOnlinePayPath", "DaftarBank", r -> stub.Reply.generic(-1, "Rekening belum tersedia", ""));
        try {
            // Zeroing the time of the last bank fetch keeps the click from being skipped as a
            // recent reload, so the refused request really happens.
            AppRuntime.LastTimeFetch_InfoBank = 0;
            textView(c, "muat ulang").performClick();
            AppDriver.settle(2000);
            assertEquals(page, text(c));
        } finally {
            // Re-registers the normal payment handlers even when an assertion above fails, so
            // later tests get the bank list back.
            stub.Payments.register();
        }

        OnlinePayMainActivity m = backToPaymentMenu(c);
        waitFor("waiting for a receipt", () -> number(m, R.id.tvQuickInfoJumlahKonfirmasi) == waiting + 1);
        // The waiting-confirmation sum grows by exactly the checked-out bill's total.
        assertEquals(waitingSum + billTotal(bill), number(m, R.id.tvQuickInfoTotalKonfirmasi));
        assertEquals(bills - 1, number(m, R.id.tvQuickInfoJumlahTagihan));
        // With a waiting count above zero this tile now opens the confirmation list; with a count
        // of 0 it opens nothing (see OnlinePayJobsTest).
        click(m, R.id.lyQuickInfoKirimBukti);
        assertEquals(DaftarKonfirmasiActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
    }

    @Test
    public void cartFromAReportEditedRemovedAndCheckedOut() {
        HomeActivity h = home(true);
        int waiting = number(h, R.id.tvQuickInfoJumlahKonfirmasi), waitingSum = number(h, R.id.tvQuickInfoTotalKonfirmasi);
        // Names of JB1001's first two voluntary contributions, used both to find their rows and to
        // match the cart items.
        String a = contribution("JB1001", 0), b = contribution("JB1001", 1);
        // The service fee is added once per cart, not per item: two items of 50000 and 25000 total
        // 75000 + fee.
        int fee = pay().get("serviceFee").getAsInt();
        IuranSukarelaRekapActivity rk = recap(h, a);
        addToCart(rk, a, "50000");
        // Cleared so the check below can only pass on a toast raised by this second tap.
        ShadowToast.reset();
        // A second tap on the pay icon of an item already in the cart shows a toast instead of the
        // amount dialog.
        icons(row(rk, a)).get(1).performClick();
        waitFor("already in the cart", () -> ("Iuran " + a + " telah ada di keranjang pembayaran").equals(ShadowToast.getTextOfLatestToast()));
        addToCart(rk, b, "25000");

        // Home's reload link shows the cart, and its tile opens it
        reloadPause();
        click(h, R.id.tvMuatUlangPaymentInfo);
        waitFor("two items", () -> txt(h, R.id.tvQuickInfoJumlahKeranjang).equals("2 item"));
        assertEquals(rp(50000 + 25000 + fee), txt(h, R.id.tvQuickInfoTotalKeranjang));
        click(h, R.id.lyQuickInfoKeranjang);
        // The tile's click only queued the intent; controller starts CartPayListActivity from it
        // and checks it was the intended screen.
        ActivityController<CartPayListActivity> lc = controller(CartPayListActivity.class);
        CartPayListActivity l = lc.get();
        waitFor("two items", () -> row(l, a) != null && row(l, b) != null);

        // Icon 0 is the row's edit action, icon 1 its pay or remove action.
        icons(row(l, a)).get(0).performClick();            // edit
        // The list is paused while the editor covers it; resuming it afterwards is what makes it
        // show the new amount.
        lc.pause();
        CartPayDialogActivity e = next(CartPayDialogActivity.class);
        // In edit mode the dialog's button reads Simpan instead of Tambah and the field is
        // pre-filled with the saved amount.
        assertEquals("Simpan", txt(e, R.id.btTambah));
        assertEquals(rp(50000), txt(e, R.id.etPembayaran));
        AppDriver.type(e, R.id.etPembayaran, "60000");
        click(e, R.id.btTambah);
        // The editor closes itself once the save succeeds, so isFinishing marks the saved edit.
        waitFor("edit saved", e::isFinishing);
        lc.resume();
        waitFor("new amount", () -> text(row(l, a)).contains(rp(60000)));

        icons(row(l, b)).get(1).performClick();            // remove
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hapus pembayaran ini?", dialogMessage());
        // Removal only happens after the positive button of the confirmation dialog.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("item removed", () -> row(l, b) == null);
        // With one 60000 item left, the total is 60000 + fee.
        waitFor("total", () -> txt(l, R.id.tvTotal).equals(rp(60000 + fee)));
        // Read before checkout because the thank-you page names the cart by this number.
        String cartNo = txt(l, R.id.tvCartNo);

        click(l, R.id.btCheckout);
        CheckoutActivity c = confirmCheckout(l, rp(60000 + fee), "keranjang Desember").get();
        assertTrue(text(c).contains("Konfirmasi pembayaran " + cartNo + " telah kami terima"));
        assertTrue(text(c).contains("Lakukan pembayaran sebesar " + rp(60000 + fee)));
        OnlinePayMainActivity m = backToPaymentMenu(c);
        waitFor("cart checked out", () -> number(m, R.id.tvQuickInfoJumlahKonfirmasi) == waiting + 1);
        // After checkout the cart is emptied and its sum moves to the waiting confirmations.
        assertEquals("0 item", txt(m, R.id.tvQuickInfoJumlahKeranjang));
        assertEquals(waitingSum + 60000 + fee, number(m, R.id.tvQuickInfoTotalKonfirmasi));
    }

    @Test
    public void cartDialogRefusesAmountsOutsideItsLimits() {
        // The second account (NIS2, PIN2) and its student JB1002 give a fee with its own minimum
        // and maximum.
        HomeActivity h = home(true, AppDriver.NIS2, AppDriver.PIN2);
        String fee = contribution("JB1002", 0);
        IuranSukarelaRekapActivity rk = recap(h, fee);
        icons(row(rk, fee)).get(1).performClick();
        CartPayDialogActivity d = AppDriver.await(CartPayDialogActivity.class);
        // The dialog spells out both limits, 10000 and 10000000, before any input.
        assertTrue(text(d).contains("Minimal: \n" + rp(10000) + "\nMaksimal: \n" + rp(10000000)));
        // Each row holds an input and its expected error: 5000 is below the minimum and 10000001
        // one above the maximum.
        String[][] refused = { { "5000", "Jumlah pembayaran minimal " + rp(10000) },
                { "10000001", "Jumlah pembayaran maksimal " + rp(10000000) } };
        for (String[] r : refused) {
            EditText amount = d.findViewById(R.id.etPembayaran);
            // The previous row's error is cleared so that waitFor only sees the error raised by
            // this click.
            amount.setError(null);
            amount.setText(r[0]);
            click(d, R.id.btTambah);
            waitFor("refused " + r[0], () -> amount.getError() != null);
            assertEquals(r[1], amount.getError().toString());
        }
        // After both refusals the dialog must still be open and no screen must have been started.
        AppDriver.settle(500);
        assertFalse(d.isFinishing());
        assertNull("the item reached the cart", AppDriver.nextIntent());

        // a mandatory fee's last instalment, smaller than the usual one: at least what remains
        d.finish();
        // Both report caches are cleared so the arrears screen loads its data anew.
        CacheDataManager.clear(Tag.REPORT_IDENTITY_2);         // as Home's menu opens the arrears
        CacheDataManager.clear(Tag.REPORT_IDENTITY_3);
        TunggakanIuranWajibActivity t = AppDriver.start(new Intent(h, TunggakanIuranWajibActivity.class));
        waitFor("arrears", () -> row(t, "Study Tour") != null);
        // Icon 1 of the Study Tour row opens the amount dialog for that mandatory fee.
        icons(row(t, "Study Tour")).get(1).performClick();
        CartPayDialogActivity j = AppDriver.await(CartPayDialogActivity.class);
        assertEquals(rp(100000), txt(j, R.id.tvInfo1));     // 1.200.000 less 1.100.000 paid (reports.json)
        EditText amount = j.findViewById(R.id.etPembayaran);
        amount.setText("50000");
        click(j, R.id.btTambah);
        waitFor("refused", () -> amount.getError() != null);
        // For a last instalment the rule is "larger than what remains", so 50000 against 100000 is
        // refused.
        assertEquals("Jumlah pembayaran harus lebih besar dari " + rp(100000), amount.getError().toString());
    }

    @Test
    public void howToPayStaysCachedAfterACheckout() {
        HomeActivity h = home(true);
        // Uses the second bill so this test does not depend on the first one still being unpaid.
        OnlinePayMainActivity m = backToPaymentMenu(checkoutBill(h, pay("JB1001").getAsJsonArray("bills").get(1).getAsJsonObject()).get());
        click(m, R.id.lyPgCara);
        CaraBayarActivity c = next(CaraBayarActivity.class);
        // sections lists headers at even indexes and their bodies at odd ones; index 1 is the
        // first body, which shows "-" until loaded.
        TextView pembayaran = sections(c).get(1);
        waitFor("instructions", () -> !pembayaran.getText().toString().equals("-"));
        c.finish();
        // Removing caraBayar leaves the server with nothing to answer; the removed element is kept
        // to be put back.
        JsonElement info = pay().remove("caraBayar");          // the server can't answer now: shown from the cache
        try {
            click(m, R.id.lyPgCara);
            List<TextView> s = sections(next(CaraBayarActivity.class));
            AppDriver.settle(1000);
            // No error dialog means the cached instructions were used without complaint.
            assertNull(dialogMessage());
            for (int i = 0; i < 3; i++)
                assertEquals(plain(info.getAsJsonArray().get(i).getAsString()), s.get(2 * i + 1).getText().toString());
        } finally {
            pay().add("caraBayar", info);
        }
    }

    /** Home's bills tile, the bill with its items and total, Checkout with a note: the thank-you page. */
    private static ActivityController<CheckoutActivity> checkoutBill(HomeActivity h, JsonObject bill) {
        // The bill number identifies both its row in the bills list and, later, the thank-you
        // page.
        String nomor = bill.get("nomor").getAsString();
        click(h, R.id.lyQuickInfoTagihan);
        TagihanActivity t = next(TagihanActivity.class);
        waitFor("bill " + nomor, () -> row(t, nomor) != null);
        assertTrue(text(row(t, nomor)).contains(rp(billTotal(bill))));
        // Icon 0 of the bill's row opens its detail screen.
        icons(row(t, nomor)).get(0).performClick();
        TagihanRincianActivity r = next(TagihanRincianActivity.class);
        // Each item is an array whose index 0 is the name shown in the detail.
        for (JsonElement i : bill.getAsJsonArray("items"))
            waitFor("item", () -> text(r).contains(i.getAsJsonArray().get(0).getAsString()));
        // The detail's total must equal billTotal, the same value the list row showed.
        assertEquals(rp(billTotal(bill)), txt(r, R.id.tvTotal));
        click(r, R.id.btCheckout);
        return confirmCheckout(r, rp(billTotal(bill)), "lunas bulan ini");
    }

    /** The checkout dialog shows the total; with a note it opens the thank-you page. */
    private static ActivityController<CheckoutActivity> confirmCheckout(Activity a, String total, String note) {
        // Runs the fragment transaction the Checkout click queued, so the dialog can be found by
        // its tag.
        a.getFragmentManager().executePendingTransactions();
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("ConfirmCheckout");
        // The dialog repeats the total so the user confirms the exact amount.
        assertEquals(total, ((TextView) f.getView().findViewById(R.id.tvTotal)).getText().toString());
        ((EditText) f.getView().findViewById(R.id.etDesc)).setText(note);
        f.getView().findViewById(R.id.btSendCheckout).performClick();
        // The send button queued the intent for CheckoutActivity; controller starts it and keeps
        // the lifecycle in the test's hands.
        ActivityController<CheckoutActivity> checkout = controller(CheckoutActivity.class);
        CheckoutActivity c = checkout.get();
        // Both texts must appear, the thanks and the bank section, before the page counts as
        // shown.
        waitFor("thank-you page", () -> text(c).contains("Terima Kasih") && text(c).contains("Rekening Pembayaran"));
        return checkout;
    }

    /** The voluntary contributions recap, opened as Home's menu does after its licence check. */
    private static IuranSukarelaRekapActivity recap(HomeActivity h, String fee) {
        // Clears the report cached under REPORT_IDENTITY_2 so the recap loads its rows again, with
        // any change the test made.
        CacheDataManager.clear(Tag.REPORT_IDENTITY_2);
        IuranSukarelaRekapActivity rk = AppDriver.start(new Intent(h, IuranSukarelaRekapActivity.class));
        waitFor("recap", () -> row(rk, fee) != null);
        return rk;
    }

    /** The recap's pay icon of a fee, an amount, Tambah: the cart list opens (and the user goes Back). */
    private static void addToCart(IuranSukarelaRekapActivity rk, String fee, String amount) {
        icons(row(rk, fee)).get(1).performClick();
        CartPayDialogActivity d = AppDriver.await(CartPayDialogActivity.class);
        // The dialog must name the fee the icon belongs to.
        assertEquals(fee, txt(d, R.id.tvPembayaran));
        AppDriver.type(d, R.id.etPembayaran, amount);
        click(d, R.id.btTambah);
        // The toast confirms the item reached the cart.
        waitFor("added", () -> "Masuk ke keranjang pembayaran".equals(ShadowToast.getTextOfLatestToast()));
        // Adding queues the cart list; the intent is consumed without starting it, as the user
        // goes Back to the recap.
        assertEquals(CartPayListActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
    }

    /**
     * Checks that the next queued intent targets cls, then creates, starts and resumes the
     * activity with that intent through setup().
     */
    private static <T extends Activity> ActivityController<T> controller(Class<T> cls) {
        Intent i = AppDriver.nextIntent();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** A voluntary contribution's name in the stand-in's report data. */
    private static String contribution(String jibasid, int i) {
        // Reads reports.siswa.<jibasid>.iuranSukarela[i] and takes index 1 of that entry, the name
        // the recap shows.
        return stub.Store.file("reports").getAsJsonObject("siswa").getAsJsonObject(jibasid)
                .getAsJsonArray("iuranSukarela").get(i).getAsJsonArray().get(1).getAsString();
    }
}
