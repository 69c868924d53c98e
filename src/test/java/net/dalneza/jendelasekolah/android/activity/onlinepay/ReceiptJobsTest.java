/*
 * Covers the receipt work after a bill checkout under Robolectric: sending a gallery picture,
 * managing one checkout's receipts, and the payment status. Each test starts from
 * ReceiptSteps.checkoutBill, opens the receipt form from the row's first icon and sends it with
 * ReceiptSteps.pick and send. The result of a finished child screen is handed back to its parent
 * through returnResult, as the system would. Gestures on the full-screen picture are built with
 * the private touch helper and read back through the image matrix.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import static net.dalneza.jendelasekolah.android.AppDriver.NIS;
import static net.dalneza.jendelasekolah.android.AppDriver.NIS2;
import static net.dalneza.jendelasekolah.android.AppDriver.PIN2;
import static net.dalneza.jendelasekolah.android.AppDriver.PIN;
import static net.dalneza.jendelasekolah.android.AppDriver.click;
import static net.dalneza.jendelasekolah.android.AppDriver.next;
import static net.dalneza.jendelasekolah.android.AppDriver.nextIntent;
import static net.dalneza.jendelasekolah.android.AppDriver.start;
import static net.dalneza.jendelasekolah.android.AppDriver.text;
import static net.dalneza.jendelasekolah.android.AppDriver.waitFor;
import static net.dalneza.jendelasekolah.android.activity.onlinepay.OnlinePaySteps.*;
import static net.dalneza.jendelasekolah.android.activity.onlinepay.ReceiptSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.library.photoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// A tall screen, so that every row of the short lists here is laid out at once.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ReceiptJobsTest {

    /** A waiting checkout gets a gallery picture, turned, with a note, to one of the school's accounts. */
    @Test
    public void sendReceiptFromGallery() throws Exception {
        String nomor = "TG-1001-2612-01";
        DaftarKonfirmasiActivity list = checkoutBill(NIS, PIN, nomor);
        View row = row(list, nomor);
        // The row's total must match the bill as worked out from the payments data; on failure the
        // message shows the row's text.
        assertTrue(text(row), text(row).contains(rp(billTotal("JB1001", nomor))));
        // Tapping the two headings must bring the accounts table and the instructions into the
        // list's text.
        textView(list, "Rekening Pembayaran").performClick();
        textView(list, "Cara Pembayaran").performClick();
        // Entry 1 of the school's banks; its fields 0 and 1 are looked for again in the receipt
        // row.
        JsonArray bank = pay().getAsJsonArray("banks").get(1).getAsJsonArray();
        waitFor("accounts table", () -> text(list).contains(bank.get(1).getAsString()));
        // Only the second line of the first instruction is sought, as one line of the text the
        // screen shows.
        assertTrue(text(list).contains(pay().getAsJsonArray("caraBayar").get(0).getAsString().split("\n")[1]));

        icons(row).get(0).performClick();
        Intent request = nextIntent();
        SendReceiptActivity send = start(request);
        Spinner accounts = send.findViewById(R.id.spRekening);
        waitFor("accounts", () -> accounts.getCount() == 2); // the data's accounts for department "1" or all
        // Kirim with no picture yet is refused with a toast, before any dialog.
        click(send, R.id.btKirim);
        assertEquals("Bukti pembayaran belum disertakan!", ShadowToast.getTextOfLatestToast());

        // A landscape 1200x800 picture is turned right once and sent to the second account.
        pick(send, galleryImage(1200, 800));
        click(send, R.id.ivRotRight);
        accounts.setSelection(1);
        send(send, "Transfer dari rekening ayah");
        // Sending moves on to the receipts list; the form's result is then handed to the
        // confirmations list that started it.
        DaftarBuktiTransferActivity receipts = next(DaftarBuktiTransferActivity.class);
        returnResult(list, request, send);
        assertEquals("Bukti pembayaran telah terkirim!", ShadowToast.getTextOfLatestToast());

        // The new row is found by field 1 of the chosen account and must also show field 0 and the
        // note.
        waitFor("receipt row", () -> row(receipts, bank.get(1).getAsString()) != null);
        View receipt = row(receipts, bank.get(1).getAsString());
        assertTrue(text(receipt).contains(bank.get(0).getAsString()));
        assertTrue(text(receipt).contains("Transfer dari rekening ayah"));
        // 1200x800 is stood upright and cut to 900 high (600x900); the user turned it right.
        ImageView image = receipt.findViewById(R.id.ivBukti);
        // Turning the 600x900 picture right swaps its sides, so the width is 900 and the height is
        // 600.
        assertEquals(900, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        // Back from the confirmations list must lead to the payment menu.
        list.onBackPressed();
        assertEquals(OnlinePayMainActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    /** A checkout's receipts: one full screen (zoom, pan); at most three, one always stays. */
    @Test
    public void receiptsOfOneCheckout() throws Exception {
        DaftarKonfirmasiActivity list = checkoutBill(NIS, PIN, "TG-1001-2612-02");
        icons(row(list, "TG-1001-2612-02")).get(0).performClick();
        SendReceiptActivity first = start(nextIntent());
        waitFor("accounts", () -> ((Spinner) first.findViewById(R.id.spRekening)).getCount() > 0);
        pick(first, galleryImage(600, 900));
        send(first, "bukti pertama");
        DaftarBuktiTransferActivity receipts = next(DaftarBuktiTransferActivity.class);
        waitFor("receipt", () -> row(receipts, "bukti pertama") != null);

        // Tapping the picture opens it full screen; the bitmap keeps the 600 width of the sent
        // picture.
        row(receipts, "bukti pertama").findViewById(R.id.ivBukti).performClick();
        ViewBuktiTransferActivity view = next(ViewBuktiTransferActivity.class);
        PhotoView photo = views(view.getWindow().getDecorView(), PhotoView.class).get(0);
        assertEquals(600, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // The scale fitted on opening is the baseline for the zoom check.
        float[] fit = matrix(photo);
        long t = SystemClock.uptimeMillis();
        // Pinch: the fingers start at x 60 and 260, 200 apart, and spread 10 px each per step to
        // 20 and 300, 280 apart, a 1.4 ratio; the check asks for more than 1.1.
        touch(photo, MotionEvent.ACTION_DOWN, t, 60, 200);
        // The second finger's down and up carry pointer index 1 in the action's index bits.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 10, 60, 200, 260, 200);
        for (int i = 1; i <= 4; i++) touch(photo, MotionEvent.ACTION_MOVE, t + 10 + 20 * i, 60 - 10 * i, 200, 260 + 10 * i, 200);
        touch(photo, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 100, 20, 200, 300, 200);
        touch(photo, MotionEvent.ACTION_UP, t + 110, 20, 200);
        float[] zoomed = matrix(photo);
        assertTrue("zoom " + zoomed[Matrix.MSCALE_X] + " from " + fit[Matrix.MSCALE_X], zoomed[Matrix.MSCALE_X] > fit[Matrix.MSCALE_X] * 1.1f);
        // A separate one-finger gesture a second later: dragging 40 px left must lower the
        // horizontal translation.
        t += 1000;
        touch(photo, MotionEvent.ACTION_DOWN, t, 200, 200);
        for (int i = 1; i <= 4; i++) touch(photo, MotionEvent.ACTION_MOVE, t + 20 * i, 200 - 10 * i, 200);
        touch(photo, MotionEvent.ACTION_UP, t + 100, 160, 200);
        assertTrue("pan", matrix(photo)[Matrix.MTRANS_X] < zoomed[Matrix.MTRANS_X]);

        // Deleting the only receipt is refused with a toast, before any dialog.
        row(receipts, "bukti pertama").findViewById(R.id.tvHapus).performClick();
        assertEquals("Tidak dapat menghapus, karena minimal ada 1 bukti transfer", ShadowToast.getTextOfLatestToast());
        // Two more receipts bring the count to three; each form offers just one account, and each
        // result is handed back to the receipts list.
        for (String note : new String[] {"bukti kedua", "bukti ketiga"}) {
            textView(receipts, "tambah bukti").performClick();
            Intent request = nextIntent();
            SendReceiptActivity more = start(request);
            assertEquals(1, ((Spinner) more.findViewById(R.id.spRekening)).getCount()); // the receipts' account
            pick(more, galleryImage(600, 900));
            send(more, note);
            assertEquals(DaftarBuktiTransferActivity.class.getName(), nextIntent().getComponent().getClassName());
            returnResult(receipts, request, more);
            waitFor(note, () -> row(receipts, note) != null);
        }
        // A fourth add is refused.
        textView(receipts, "tambah bukti").performClick();
        assertEquals("Tidak dapat menambah, karena hanya boleh ada 3 bukti transfer", ShadowToast.getTextOfLatestToast());

        // Deleting the middle receipt asks first and must leave the other two in place.
        row(receipts, "bukti kedua").findViewById(R.id.tvHapus).performClick();
        answerDialog("Hapus bukti transfer ini?", AlertDialog.BUTTON_POSITIVE);
        waitFor("deleted", () -> row(receipts, "bukti kedua") == null);
        assertTrue(row(receipts, "bukti pertama") != null && row(receipts, "bukti ketiga") != null);
    }

    /** A sent payment waits for verification; its row opens its receipts. */
    @Test
    public void paymentStatus() throws Exception {
        String nomor = "TG-1002-2612-01";
        // Logs in as the second student; the total below is worked out for JB1002.
        DaftarKonfirmasiActivity list = checkoutBill(NIS2, PIN2, nomor);
        icons(row(list, nomor)).get(0).performClick();
        SendReceiptActivity send = start(nextIntent());
        waitFor("accounts", () -> ((Spinner) send.findViewById(R.id.spRekening)).getCount() > 0);
        pick(send, galleryImage(600, 900));
        send(send, "lunas Desember");
        // Back from the receipts list reopens the payment menu, after reloadPause lets its figures
        // load again.
        OnlinePayMainActivity main = backToPaymentMenu(next(DaftarBuktiTransferActivity.class));
        // The wait ends once VeriCount is neither empty nor "0".
        waitFor("status tile", () -> !AppRuntime.OnlinePay.VeriCount.matches("0?"));
        click(main, R.id.lyQuickInfoStatusPayment);
        VeriPaymentActivity status = next(VeriPaymentActivity.class);
        waitFor("status row", () -> row(status, nomor) != null);
        View row = row(status, nomor);
        assertTrue(text(row), text(row).contains(rp(billTotal("JB1002", nomor))));
        TextView state = row.findViewById(R.id.tvStatus);
        assertEquals("Menunggu Verifikasi", state.getText().toString());
        // A waiting status is shown in pure blue, #0000FF.
        assertEquals(Color.parseColor("#0000FF"), state.getCurrentTextColor());

        ((TextView) row.findViewById(R.id.tvSubMenu1)).performClick();
        // The row's first sub-menu opens the receipts of that payment.
        DaftarBuktiTransferActivity receipts = next(DaftarBuktiTransferActivity.class);
        waitFor("its receipt", () -> row(receipts, "lunas Desember") != null);
        // Back finishes the receipts list without starting another screen, so no intent follows.
        receipts.onBackPressed();
        assertTrue(receipts.isFinishing());
        assertEquals(null, nextIntent());
    }

    /**
     * Returns the nine values of the image matrix, read by indexes such as Matrix.MSCALE_X and
     * MTRANS_X.
     */
    private static float[] matrix(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m;
    }

    /** One touch event of fingers at x,y pairs. */
    private static void touch(View v, int action, long time, float... xy) {
        // The x,y pairs give the pointer count: two floats make one finger and four make two, with
        // ids 0 and 1 in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        // Each event uses its own time as the down time, meta and button state 0 and precision 1,
        // and goes straight to the view's dispatchTouchEvent.
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
