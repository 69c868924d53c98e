/*
 * Runs a camera screen that previews through the camera wrapper, captures one still, lets the user
 * keep or retake it, and returns the kept photo as a JPEG saved through CacheDataManager. onCreate
 * builds the views first and then the camera; once CAMERA permission is granted the camera opens
 * on the texture view, and onCameraReady applies capture settings and starts the preview. The take
 * button leads to onPicture, which stores a rotated, height-capped bitmap in _imageCaptured. OK
 * compresses and caches that bitmap and finishes with its cache id, while Cancel clears it and
 * restarts the preview.
 */
package net.dalneza.jendelasekolah.android.activity.util;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.util.Range;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.include.Const;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.library.ezcam.EZCam;
import net.dalneza.jendelasekolah.android.library.ezcam.EZCamCallback;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class CameraEzActivity extends AppCompatActivity implements EZCamCallback
{
    private final String TAG = "CAM";

    /**
     * Shared state between the callbacks and buttons: written by onPicture, read by
     * btOkPictureClicked, cleared by the Cancel button, and null until a picture has arrived.
     */
    private Bitmap _imageCaptured = null;

    private TextureView _textureView;
    private ImageView _btCloseCamera;
    private ImageView _btTakePicture;
    private ImageView _btOkPicture;
    private ImageView _btCancelPicture;

    /**
     * Created in initCamera; every button handler and callback calls into it, so it is null only
     * between initComponent and initCamera.
     */
    private EZCam _cam;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initComponent must run first because the permission callback in initCamera opens the
        // camera on _textureView, which initComponent looks up; an exception from either step is
        // shown as a toast and the activity stays open.
        try
        {
            initComponent();
            initCamera();
        }
        catch(Exception ex)
        {
            ErrorHandler.InformToast(getApplicationContext(), "CameraEzActivity_onCreate", ex.getMessage(), ex);
        }
    }

    private void initComponent()
    {
        setContentView(R.layout.camera_ez_activity);

        _textureView = findViewById(R.id.textureView);

        _btOkPicture = findViewById(R.id.btOkPicture);
        // OK and Cancel start hidden, so at first only the capture and close buttons are visible.
        _btOkPicture.setVisibility(View.GONE);
        _btOkPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btOkPictureClicked();
            }
        });

        _btCancelPicture = findViewById(R.id.btCancelPicture);
        _btCancelPicture.setVisibility(View.GONE);
        _btCancelPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retake: drop the rejected shot, restart the live preview and restore the
                // capture button.
                _imageCaptured = null;
                _cam.startPreview();

                _btTakePicture.setVisibility(View.VISIBLE);
                _btOkPicture.setVisibility(View.GONE);
                _btCancelPicture.setVisibility(View.GONE);
            }
        });

        _btTakePicture = findViewById(R.id.btTakePicture);
        _btTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK becomes visible as soon as takePicture is called, before onPicture has stored
                // the bitmap, which is why btOkPictureClicked returns early while _imageCaptured
                // is still null.
                _cam.takePicture();
                _btTakePicture.setVisibility(View.GONE);

                _btOkPicture.setVisibility(View.VISIBLE);
                _btCancelPicture.setVisibility(View.VISIBLE);
            }
        });

        _btCloseCamera = findViewById(R.id.btCloseCamera);
        _btCloseCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    _cam.stopPreview();
                    _cam.close();
                    finish();
                }
                catch(Exception ex) {}
            }
        });

        // Keeps the display from sleeping while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Leaving by the back key or by the system also releases the camera.
        if (_cam != null)
            _cam.close();
    }

    /**
     * Turns the kept photo into a cached JPEG and ends the activity with a result that carries
     * only the cache id, not the image bytes.
     */
    private void btOkPictureClicked()
    {
        try
        {
            if (_imageCaptured == null)
                return;

            // Blocks a second tap while the save runs; the button is enabled again only on the
            // failure path.
            _btOkPicture.setEnabled(false);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality comes from Const.Receipt_Image_Quality; the whole JPEG is built in memory
            // and handed to the cache in one array.
            _imageCaptured.compress(Bitmap.CompressFormat.JPEG, Const.Receipt_Image_Quality, stream);
            byte[] imageBytes = stream.toByteArray();
            String cacheid = CacheDataManager.saveClear(Tag.CAMERA_IDENTITY, imageBytes);

            Intent intent = new Intent();
            // The caller finds the cache id under the "intentid" extra together with result code
            // 10110.
            intent.putExtra("intentid", cacheid);

            setResult(10110, intent);

            _cam.close();
            finish();
        }
        catch (Exception ex)
        {
            _btOkPicture.setEnabled(true);

            ErrorHandler.InformToast(getApplicationContext(), "CameraEzActivity.btOkPictureClicked", ex.getMessage(), ex);
        }
    }

    private void initCamera()
    {
        _cam = new EZCam(this);
        _cam.setCameraCallback(this);

        ArrayList<String> listCams = _cam.getCamerasList();
        // Takes the list entry at the index equal to the CameraCharacteristics.LENS_FACING_BACK
        // constant, so the list must have more entries than that value.
        String selCam = listCams.get(CameraCharacteristics.LENS_FACING_BACK);
        _cam.selectCamera(selCam);

        Dexter.withActivity(this).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                _cam.open(CameraCharacteristics.LENS_FACING_BACK, _textureView);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                // On denial the camera is never opened and nothing is shown to the user, so the
                // screen stays without a preview.
                Log.e(TAG, "permission denied");
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // Continues the request straight away without showing any explanation first.
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * Chooses the auto-exposure frame-rate range for onCameraReady: the reported range with the
     * lowest upper bound that is still at least 10. Example: from [15,15], [7,30] and [30,30] the
     * upper bounds are 15, 30 and 30, so [15,15] wins; if no range reaches 10, as with only [5,7],
     * the first reported range is used.
     */
    private Range<Integer> getRange()
    {
        Range<Integer>[] ranges = _cam.getCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        Range<Integer> selectedRange = null;

        // pick the range with the lowest upper bound that is still at least 10 fps
        for(Range<Integer> r : ranges)
        {
            int upper = r.getUpper();
            if (upper >= 10)
            {
                if (selectedRange == null || upper < selectedRange.getUpper())
                {
                    selectedRange = r;
                }
            }
        }

        if (selectedRange == null)
            selectedRange = ranges[0];

        return selectedRange;
    }

    //region callback
    @Override
    public void onCameraDisconnected() {

    }

    @Override
    public void onCameraReady()
    {
        try
        {
            // The frame-rate range comes from getRange; if any setting or getRange throws, the
            // error is shown as a toast and startPreview is not reached.
            _cam.setCaptureSetting(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
            _cam.setCaptureSetting(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, getRange());
            _cam.setCaptureSetting(CaptureRequest.CONTROL_AE_LOCK, false);
            _cam.setCaptureSetting(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

            _cam.setCaptureSetting(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);

            _cam.setCaptureSetting(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            _cam.startPreview();
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(getApplicationContext(), "CameraEzActivity_onCameraReady", ex.getMessage(), ex);
        }
    }

    @Override
    public void onPicture(Image image)
    {
        try
        {
            // The preview stays stopped while the user decides; only the Cancel button restarts
            // it.
            _cam.stopPreview();

            Bitmap bmp = ImageUtil.imageToBitmap(image);

            // A landscape frame is turned 90 degrees so it ends up taller than wide, and then its
            // height is capped: a 4000x3000 capture becomes 3000x4000 and, if 4000 exceeds
            // Const.Receipt_Image_Height, is scaled to that height.
            if (bmp.getWidth() > bmp.getHeight())
                bmp = ImageUtil.rotateBitmap(bmp, 90);

            if (bmp.getHeight() > Const.Receipt_Image_Height)
                bmp = ImageUtil.resizeBitmapHeight(bmp, Const.Receipt_Image_Height);

            _imageCaptured = bmp;

            // The Image is closed only after the bitmap has been built from it.
            image.close();
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(getApplicationContext(), "CameraEzActivity_onPicture", ex.getMessage(), ex);
        }
    }

    @Override
    public void onError(String error)
    {
        // Camera errors are only logged; nothing is shown on screen.
        ErrorHandler.Log("CameraEzActivity_onError", error, null);
    }
    //endregion
}
