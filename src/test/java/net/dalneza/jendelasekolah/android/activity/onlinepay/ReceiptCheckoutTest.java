/*
 * Drives the app end to end under Robolectric after a checkout, for what the confirmations list
 * offers besides the gallery picture. Each test starts from ReceiptSteps.checkoutBill or
 * checkoutCart, which leave a DaftarKonfirmasiActivity whose row for the checkout has three
 * tappable icons: index 0 opens the receipt form, 1 the checkout's detail and 2 its cancel, which
 * the private cancel helper drives. The camera test registers a back camera with the shadow
 * CameraManager before any screen opens. It then reads private EZCam state through the field
 * helper to check the preview settings and that the camera is released.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import static net.dalneza.jendelasekolah.android.AppDriver.NIS;
import static net.dalneza.jendelasekolah.android.AppDriver.PIN;
import static net.dalneza.jendelasekolah.android.AppDriver.click;
import static net.dalneza.jendelasekolah.android.AppDriver.nextIntent;
import static net.dalneza.jendelasekolah.android.AppDriver.start;
import static net.dalneza.jendelasekolah.android.AppDriver.text;
import static net.dalneza.jendelasekolah.android.AppDriver.waitFor;
import static net.dalneza.jendelasekolah.android.activity.onlinepay.OnlinePaySteps.*;
import static net.dalneza.jendelasekolah.android.activity.onlinepay.ReceiptSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.util.CameraEzActivity;
import net.dalneza.jendelasekolah.android.library.ezcam.EZCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** What a checkout waiting for its receipt offers besides the gallery: its detail, its cancel, the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ReceiptCheckoutTest {

    /** A bill's checkout opens the bill without checkout, and is cancelled (CancelCheckoutTagihan). */
    @Test
    public void billCheckoutDetailAndCancel() {
        String nomor = "TG-1001-2612-02";
        DaftarKonfirmasiActivity list = checkoutBill(NIS, PIN, nomor);
        // Icon 1 of the row is the detail; AppDriver.await waits for the bill screen the click
        // starts.
        icons(row(list, nomor)).get(1).performClick();
        TagihanRincianActivity bill = AppDriver.await(TagihanRincianActivity.class);
        waitFor("bill items", () -> text(bill).contains("Uang Praktikum Kimia"));
        // The total shown must match the one worked out from the payments data for student JB1001,
        // so any change in how the screen sums fees and discounts fails here.
        assertTrue(text(bill).contains(rp(billTotal("JB1001", nomor))));
        // Opened from a checkout, the bill's Checkout button must be GONE, not merely INVISIBLE.
        assertEquals(View.GONE, bill.findViewById(R.id.btCheckout).getVisibility());

        // The cancel helper also expects the list to end empty, so this checkout must be the only
        // one waiting.
        cancel(list, nomor);
    }

    /** A cart's checkout opens the cart read-only, and is cancelled (CancelCheckoutCart). */
    @Test
    public void cartCheckoutDetailAndCancel() {
        // checkoutCart returns the cart number read from the cart screen before checkout;
        // confirmations then goes through the thank-you page to the list.
        String nomor = checkoutCart(NIS, PIN, "Dana Sosial Siswa", "50000");
        DaftarKonfirmasiActivity list = confirmations(nomor);
        // This label is what tells a cart's row apart from a bill's.
        assertTrue(text(row(list, nomor)).contains("Keranjang Pembayaran"));
        icons(row(list, nomor)).get(1).performClick();
        // The cart detail is started from the intent the icon click queued.
        CartPayListActivity cart = start(nextIntent());
        waitFor("cart items", () -> text(cart).contains("Dana Sosial Siswa"));
        // 50000 plus the school's service fee from the payments data; with a fee of 2500, for
        // instance, rp would give "Rp 52.500" in the id locale.
        assertTrue(text(cart).contains(rp(50000 + pay().get("serviceFee").getAsInt())));
        assertEquals(View.GONE, cart.findViewById(R.id.btCheckout).getVisibility());

        cancel(list, nomor);
    }

    /** A receipt for a checkout cancelled meanwhile (say, on another phone) is refused with the server's message. */
    @Test
    public void receiptForCancelledCheckoutRefused() throws Exception {
        String nomor = "TG-1001-2612-02";
        DaftarKonfirmasiActivity list = checkoutBill(NIS, PIN, nomor);
        // The form is opened and filled before the cancel, so the refusal must come from the send
        // and not from opening the form.
        icons(row(list, nomor)).get(0).performClick();
        SendReceiptActivity send = start(nextIntent());
        // The account spinner fills after the screen opens; the pick waits for it, as the other
        // receipt tests do.
        waitFor("accounts", () -> ((Spinner) send.findViewById(R.id.spRekening)).getCount() > 0);
        pick(send, galleryImage(600, 900));
        // The checkout is cancelled from the list while the form stays open with its picture.
        cancel(list, nomor);

        AppDriver.type(send, R.id.etKeterangan, "terlambat");
        click(send, R.id.btKirim);
        answerDialog("Data sudah benar?", AlertDialog.BUTTON_POSITIVE);
        // The refusal is a new alert dialog, so the latest one must be showing with a message that
        // contains "tidak ditemukan".
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("tidak ditemukan"));
        // The form stays open after the refusal, whereas a successful send in ReceiptSteps.send
        // finishes it.
        assertFalse(send.isFinishing());
    }

    /**
     * Icon 2 is the cancel; after the confirmation the row must disappear, the empty-list text
     * must show, and a toast must confirm.
     */
    private static void cancel(DaftarKonfirmasiActivity list, String nomor) {
        icons(row(list, nomor)).get(2).performClick();
        answerDialog("Hapus konfirmasi pembayaran ini?", AlertDialog.BUTTON_POSITIVE);
        waitFor("cancelled", () -> row(list, nomor) == null && text(list).contains("Belum ada konfirmasi pembayaran"));
        assertEquals("Konfirmasi pembayaran telah dihapus", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The camera screen with CAMERA granted and a back camera: the preview starts with its
     * settings, a picture is taken, confirmed and handed back to the receipt form. Robolectric's
     * capture session delivers no image, so the test hands the screen the JPEG the camera would.
     */
    @Test
    public void receiptPictureFromCamera() throws Exception {
        // The camera has a JPEG output of 1600x1200 and one other size of 1280x960; the preview
        // helper later offers a 1280x960 surface.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL blob: JPEG */, new Size(1600, 1200)).addOutputSize(new Size(1280, 960)).build());
        // A generic array cannot be created with its type argument, which is why the array is raw
        // and the warning is suppressed. Of the tops 30, 15 and 30, the range (5, 15) has the
        // lowest top that still reaches 10, so it is the one asserted below.
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = new Range[] {new Range<>(30, 30), new Range<>(5, 15), new Range<>(15, 30)};
        shadowOf(back).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        // The camera is registered as id "0" before the receipt form opens, so it exists when the
        // camera screen starts.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);

        String nomor = "TG-1001-2612-01";
        DaftarKonfirmasiActivity list = checkoutBill(NIS, PIN, nomor);
        icons(row(list, nomor)).get(0).performClick();
        SendReceiptActivity send = start(nextIntent());
        // leaving by the back key releases the camera
        click(send, R.id.ivCamera);
        // A controller is used instead of start so the test can run pause, stop and destroy
        // itself; nextIntent is the camera intent the icon click queued.
        ActivityController<CameraEzActivity> left = Robolectric.buildActivity(CameraEzActivity.class, nextIntent()).setup();
        EZCam leftCam = preview(left.get());
        // Back, then the full teardown; after that the EZCam must no longer hold its camera
        // device.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        assertNull(field(leftCam, "_cameraDevice", Object.class));

        // A second visit gets a new screen and EZCam; the request intent is kept so the result can
        // be handed back to the form.
        click(send, R.id.ivCamera);
        Intent request = nextIntent();
        CameraEzActivity camera = start(request);
        EZCam cam = preview(camera);
        // The settings of onCameraReady: the fps range with the lowest top that reaches 10.
        assertEquals(new Range<>(5, 15), field(cam, "_previewBuilder", CaptureRequest.Builder.class)
                .get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));

        // Taking a picture shows OK before any image has arrived.
        click(camera, R.id.btTakePicture);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btOkPicture).getVisibility());
        click(camera, R.id.btOkPicture); // no picture yet: nothing happens
        assertFalse(camera.isFinishing());
        // a retake drops the rejected shot: OK waits for the new one
        camera.onPicture(jpeg(800, 600));
        // Cancel discards the 800x600 shot delivered just above, so the next OK again has nothing
        // to confirm.
        click(camera, R.id.btCancelPicture);
        click(camera, R.id.btTakePicture);
        click(camera, R.id.btOkPicture);
        assertFalse(camera.isFinishing());
        // Only after the 1600x1200 still arrives does OK finish the screen with its result.
        camera.onPicture(jpeg(1600, 1200));
        click(camera, R.id.btOkPicture);
        assertTrue(camera.isFinishing());
        returnResult(send, request, camera);
        // 1600x1200 stood upright, cut to 900 high.
        ImageView receipt = send.findViewById(R.id.ivReceipt);
        // Upright, the still is 1200 wide and 1600 high; scaled to 900 high, it becomes 1200 * 900
        // / 1600 = 675 wide.
        assertEquals(675, ((BitmapDrawable) receipt.getDrawable()).getBitmap().getWidth());
        assertEquals(900, ((BitmapDrawable) receipt.getDrawable()).getBitmap().getHeight());
    }

    /** Robolectric draws no TextureView, so the host gives it its surface; the camera once its preview runs. */
    private static EZCam preview(CameraEzActivity camera) {
        // A SurfaceTexture with texture name 0 is enough here; the size passed, 1280x960, matches
        // the second output size registered in the camera test.
        TextureView preview = camera.findViewById(R.id.textureView);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1280, 960);
        EZCam cam = field(camera, "_cam", EZCam.class);
        // The capture session is set after the preview is configured, so the helper polls the
        // private field until it is non-null.
        waitFor("preview", () -> field(cam, "_session", Object.class) != null);
        return cam;
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; a null value
     * passes the cast as null, and any lookup failure fails the test as an AssertionError.
     */
    private static <T> T field(Object o, String name, Class<T> type) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(o));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A camera still as EZCam hands it over: one plane holding a JPEG. */
    private static Image jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The blank RGB image is encoded as a real JPEG, so decoding it in the screen yields the
        // given width and height.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        ByteBuffer bytes = ByteBuffer.wrap(out.toByteArray());
        // A JPEG plane holds compressed bytes, not rows of pixels, so both strides are 0 and only
        // getBuffer carries data.
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return 0; }
            @Override public int getPixelStride() { return 0; }
            @Override public ByteBuffer getBuffer() { return bytes; }
        };
        // Only the format, the size and the single plane carry meaning; timestamp, transform and
        // scaling mode are 0, and close does nothing.
        return new Image() {
            @Override public int getFormat() { return ImageFormat.JPEG; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
            @Override public void close() { }
        };
    }
}
