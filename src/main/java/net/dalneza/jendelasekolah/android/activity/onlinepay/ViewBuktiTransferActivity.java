/*
 * Shows a cached base64 image in a zoomable PhotoView that fills the content area.
 * createCustomView stretches _lyContent to match its parent and adds the PhotoView. Each resume
 * checks the session and then showBuktiTransfer reads the string stored under REPORT_IDENTITY_7
 * with AppRuntime.CACHE_ID_7, decodes it to a bitmap and displays it.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.dalneza.jendelasekolah.android.activity.common.BaseScrollReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.library.photoview.PhotoView;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class ViewBuktiTransferActivity extends BaseScrollReportActivity {

    /**
     * Created in createCustomView and read by showBuktiTransfer on each resume.
     */
    private PhotoView _pvView;

    public ViewBuktiTransferActivity() {
        super("PEMBAYARAN", "Bukti Pembayaran");
    }

    // Validasi variable
    private boolean isStudentSessionAvailable() {
        // No session sends the user to HomeActivity and finishes; an exception is only logged, and
        // both cases return false.
        try {
            if (AppRuntime.StudentSession != null)
                return true;
            Intent i = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(i);
            finish();
            return false;
        }
        catch (Exception e) {
            ErrorHandler.Log("ViewBuktiTransferAct.isStudentSessionAvailable", e.getMessage(), e);
            return false;
        }
    }

    // HANDLER: onResume
    @Override
    protected void onResumeHandler() {
        // Jika error, batal
        if (!isStudentSessionAvailable())
            return;

        // Reloaded on every resume, so the image reflects whatever CACHE_ID_7 currently points at.
        showBuktiTransfer();
    }

    /**
     * No loading states exist here, because the image comes from the local cache and not the
     * network.
     */
    @Override
    protected void setGui(String state) {}

    // HANDLER: Create GUI
    @Override
    protected void createCustomView() {
        try {
            // Clears the user-info line so the image area is left without that text.
            _tvUserInfo.setText("");

            FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)_lyContent.getLayoutParams();
            fp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            fp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            _lyContent.setLayoutParams(fp);
            // The content area must match its parent, otherwise the MP-sized PhotoView has no
            // full-screen space to fill.
            _lyContent.requestLayout();

            // PhotoView
            // ----------------------------------------------------------------
            _pvView = new PhotoView(this);
            _pvView.setLayoutParams(cLP(MP, MP, 0, 0, 0, 0));
            // FIT_START scales the image to fit and anchors it at the top-left.
            _pvView.setScaleType(ImageView.ScaleType.FIT_START);

            _lyContent.addView(_pvView);
        }
        catch (Exception e) {
            ErrorHandler.Log("ViewBuktiTransferAct.showBuktiTransfer", Msg.appErr("jw753"), e);
        }
    }

    @Override
    protected void onCreateHandler() {}

    // ------------------------------------------------------------------------------------------------ //
    // --                                          MISC                                                -- //
    // ------------------------------------------------------------------------------------------------ //
    private void showBuktiTransfer() {
        try {
            // String dataBase64
            String img = CacheDataManager.getString(Tag.REPORT_IDENTITY_7, AppRuntime.CACHE_ID_7);
            // With no cached entry, nothing is shown and no error is raised.
            if (img == null)
                return;

            // A failed decode or a null _pvView throws, and the catch reports it as a toast.
            Bitmap bmp = ImageUtil.fromBase64(img);
            _pvView.setImageBitmap(bmp);
        }
        catch (Exception e) {
            ErrorHandler.InformToast(this, "ViewBuktiTransferAct.showBuktiTransfer", Msg.appErr("j0166"), e);
        }
    }
}
