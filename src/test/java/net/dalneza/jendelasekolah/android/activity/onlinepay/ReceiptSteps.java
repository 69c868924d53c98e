package net.dalneza.jendelasekolah.android.activity.onlinepay;

import static net.dalneza.jendelasekolah.android.AppDriver.click;
import static net.dalneza.jendelasekolah.android.AppDriver.next;
import static net.dalneza.jendelasekolah.android.AppDriver.text;
import static net.dalneza.jendelasekolah.android.AppDriver.waitFor;
import static net.dalneza.jendelasekolah.android.activity.onlinepay.OnlinePaySteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.JsonElement;

import java.awt.image.BufferedImage;
import java.io.File;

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

/** Steps the receipt tests share: a checkout made the user's way, and what the host answers. */
final class ReceiptSteps {
    private ReceiptSteps() {}

    /** Home's bills tile → the bill → checkout with a note → Back to the payment menu → its receipts tile. */
    static DaftarKonfirmasiActivity checkoutBill(String nis, String pin, String nomor) {
        confirmCheckout(openBill(home(true, nis, pin), nomor));
        return confirmations(nomor);
    }

    /**
     * A fee of the "Iuran Sukarela" report (opened as Home's menu opens it) → its pay icon → the
     * cart dialog with an amount → the cart → checkout. Returns the cart number.
     */
    static String checkoutCart(String nis, String pin, String fee, String amount) {
        HomeActivity home = home(true, nis, pin);
        CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
        IuranSukarelaReportActivity report = AppDriver.start(new Intent(home, IuranSukarelaReportActivity.class));
        waitFor(fee, () -> row(report, fee) != null);
        icons(row(report, fee)).get(1).performClick();
        CartPayDialogActivity add = AppDriver.await(CartPayDialogActivity.class);
        AppDriver.type(add, R.id.etPembayaran, amount);
        click(add, R.id.btTambah);
        CartPayListActivity cart = AppDriver.await(CartPayListActivity.class);
        waitFor("cart", () -> text(cart).contains(fee));
        String nomor = txt(cart, R.id.tvCartNo);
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

    /** What a bill (by its nomor) of the stand-in's data for the student comes to. */
    static int billTotal(String jibasid, String nomor) {
        for (JsonElement b : pay(jibasid).getAsJsonArray("bills"))
            if (b.getAsJsonObject().get("nomor").getAsString().equals(nomor)) return OnlinePaySteps.billTotal(b.getAsJsonObject());
        throw new AssertionError("no bill " + nomor);
    }

    /** Presses a button of the latest alert dialog, which must show the message. */
    static void answerDialog(String message, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        assertEquals(message, dialogMessage());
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
