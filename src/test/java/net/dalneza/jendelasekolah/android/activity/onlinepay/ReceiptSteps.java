package net.dalneza.jendelasekolah.android.activity.onlinepay;

import static net.dalneza.jendelasekolah.android.AppDriver.click;
import static net.dalneza.jendelasekolah.android.AppDriver.next;
import static net.dalneza.jendelasekolah.android.AppDriver.text;
import static net.dalneza.jendelasekolah.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.IuranSukarelaReportActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the receipt tests share: a checkout made the user's way, grid rows, and what the host answers. */
final class ReceiptSteps {
    private ReceiptSteps() {}

    /** AppDriver.login, on a device whose app user the stand-in knows as verified (checkout needs one). */
    static HomeActivity loginVerified(String nis, String pin) {
        HomeActivity h = AppDriver.login(nis, pin, () -> { // the device id is made at the app's start
            if (stub.Store.verification(AppRuntime.DeviceId) == null)
                stub.Store.verify(AppRuntime.DeviceId, Arrays.asList("Santoso", "1980-02-01", "081200001001",
                        "santoso@example.com", "Orang Tua", "3273010102800001"));
        });
        waitFor("verified app user", () -> AppRuntime.JsSession.IsVerified());
        return h;
    }

    /** Home's bills tile → the bill → checkout with a note → Back to the payment menu → its receipts tile. */
    static DaftarKonfirmasiActivity checkoutBill(String nis, String pin, String nomor) {
        HomeActivity home = loginVerified(nis, pin);
        waitFor("payment panel", () -> !AppRuntime.OnlinePay.InvoiceCount.isEmpty());
        click(home, R.id.lyQuickInfoTagihan);
        TagihanActivity bills = next(TagihanActivity.class);
        waitFor("bill " + nomor, () -> row(bills, nomor) != null);
        icons(row(bills, nomor)).get(0).performClick();
        TagihanRincianActivity bill = next(TagihanRincianActivity.class);
        waitFor("bill items", () -> text(bill).contains("Biaya Layanan"));
        click(bill, R.id.btCheckout);
        confirmCheckout(bill);
        return confirmations(nomor);
    }

    /**
     * A fee of the "Iuran Sukarela" report (opened as Home's menu opens it) → its pay icon → the
     * cart dialog with an amount → the cart → checkout. Returns the cart number.
     */
    static String checkoutCart(String nis, String pin, String fee, String amount) {
        HomeActivity home = loginVerified(nis, pin);
        CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
        IuranSukarelaReportActivity report = AppDriver.start(new Intent(home, IuranSukarelaReportActivity.class));
        waitFor(fee, () -> row(report, fee) != null);
        icons(row(report, fee)).get(1).performClick();
        CartPayDialogActivity add = AppDriver.await(CartPayDialogActivity.class);
        AppDriver.type(add, R.id.etPembayaran, amount);
        click(add, R.id.btTambah);
        CartPayListActivity cart = AppDriver.await(CartPayListActivity.class);
        waitFor("cart", () -> text(cart).contains(fee));
        String nomor = ((TextView) cart.findViewById(R.id.tvCartNo)).getText().toString();
        click(cart, R.id.btCheckout);
        confirmCheckout(cart);
        return nomor;
    }

    /** The checkout dialog of a bill or a cart, sent with a note. */
    static void confirmCheckout(Activity a) {
        a.getFragmentManager().executePendingTransactions();
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("ConfirmCheckout");
        ((EditText) f.getView().findViewById(R.id.etDesc)).setText("dibayar lewat transfer");
        f.getView().findViewById(R.id.btSendCheckout).performClick();
    }

    /** From the thank-you page: Back to the payment menu, then its "Kirim Bukti" tile. */
    static DaftarKonfirmasiActivity confirmations(String nomor) {
        CheckoutActivity checkout = next(CheckoutActivity.class);
        waitFor("thank-you page", () -> text(checkout).contains("Terima Kasih"));
        OnlinePayMainActivity main = backToPaymentMenu(checkout);
        waitFor("receipts tile", () -> !AppRuntime.OnlinePay.ConfirmCount.matches("0?"));
        click(main, R.id.lyQuickInfoKirimBukti);
        DaftarKonfirmasiActivity list = next(DaftarKonfirmasiActivity.class);
        waitFor("confirmation " + nomor, () -> row(list, nomor) != null);
        return list;
    }

    /** Back from a screen that reopens the payment menu, which reloads its counts. */
    static OnlinePayMainActivity backToPaymentMenu(Activity a) {
        // The menu reloads at most once in 5 s; a user takes longer than that.
        waitFor("a user's pace", () -> AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_InfoQuickPayment));
        a.onBackPressed();
        return next(OnlinePayMainActivity.class);
    }

    /** The gallery icon; the host answers ACTION_PICK with the picture. */
    static void pick(SendReceiptActivity send, Uri picture) {
        click(send, R.id.ivGallery);
        Intent pick = AppDriver.nextIntent();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** The note, then Kirim and its confirmation: InitTrans, then KirimBuktiTransfer. */
    static void send(SendReceiptActivity send, String note) {
        AppDriver.type(send, R.id.etKeterangan, note);
        click(send, R.id.btKirim);
        answerDialog("Data sudah benar?", AlertDialog.BUTTON_POSITIVE);
        waitFor("receipt sent", send::isFinishing);
    }

    static JsonObject school() {
        return stub.Store.file("payments").getAsJsonObject("schools").getAsJsonObject(AppDriver.SCHOOL);
    }

    /** What a bill of the stand-in's data comes to: its items less discounts, plus the service fee. */
    static int billTotal(String jibasid, String nomor) {
        int total = school().get("serviceFee").getAsInt();
        for (JsonElement b : school().getAsJsonObject("students").getAsJsonObject(jibasid).getAsJsonArray("bills"))
            if (b.getAsJsonObject().get("nomor").getAsString().equals(nomor))
                for (JsonElement i : b.getAsJsonObject().getAsJsonArray("items"))
                    total += i.getAsJsonArray().get(1).getAsInt() - i.getAsJsonArray().get(2).getAsInt();
        return total;
    }

    static String rp(int n) {
        return String.format(new Locale("id"), "Rp %,d", n);
    }

    static void clickText(Activity a, String text) {
        for (TextView v : views(a.getWindow().getDecorView(), TextView.class))
            if (v.getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        throw new AssertionError("no view shows " + text);
    }

    /** The grid row (a child of a RecyclerView) that shows the text, or null. */
    static View row(Activity a, String text) {
        for (RecyclerView rv : views(a.getWindow().getDecorView(), RecyclerView.class))
            for (int i = 0; i < rv.getChildCount(); i++)
                if (text(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        return null;
    }

    /** The tappable icons of a row, in order. */
    static List<View> icons(View row) {
        List<View> ls = new ArrayList<>();
        for (ImageView v : views(row, ImageView.class))
            if (v.hasOnClickListeners() && v.getVisibility() == View.VISIBLE) ls.add(v);
        return ls;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> views(View v, Class<T> cls) {
        List<T> ls = new ArrayList<>();
        if (cls.isInstance(v)) ls.add((T) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) ls.addAll(views(((ViewGroup) v).getChildAt(i), cls));
        return ls;
    }

    /** Presses a button of the latest alert dialog, which must show the message. */
    static void answerDialog(String message, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(button).performClick();
    }

    /** Hands a finished child's result back to the activity that started it, as the system does. */
    static void returnResult(Activity parent, Intent request, Activity child) {
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** A picture a gallery app gives: a file, and its provider's row that names the file (DATA). */
    static Uri galleryImage(int width, int height) throws Exception {
        File f = File.createTempFile("transfer", ".png");
        f.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
        Uri uri = Uri.parse("content://gallery.example/images/" + width);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return f.getPath(); }
            @Override public void close() { }
        });
        return uri;
    }
}
