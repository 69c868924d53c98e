/*
 * Wraps camera2 so a screen can pick a camera, show its preview on a TextureView and capture JPEG
 * stills. The calls run in order: selectCamera fills _cameraId and _characteristics, then open
 * waits for the texture's surface, sizes an ImageReader and the preview buffer, and opens the
 * device. onOpened builds the preview and still requests and creates the session, and onConfigured
 * stores the session and calls onCameraReady; only after that do startPreview and takePicture act.
 * close releases the session, device and reader, returning to the state before open.
 */
package net.dalneza.jendelasekolah.android.library.ezcam;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small wrapper over camera2: one selected camera, a preview on a TextureView and JPEG stills.
 * Callbacks run on the main thread. stopPreview, takePicture and close do nothing while no session
 * is open.
 */
public class EZCam {
    private final CameraManager _cameraManager;
    /**
     * Every camera2 callback and image arrival is posted to this main-looper handler, which is why
     * EZCamCallback methods run on the main thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Each error path calls this callback without a null check, so set it before getCamerasList,
     * selectCamera or open.
     */
    private EZCamCallback _callback;

    private String _cameraId;
    private CameraCharacteristics _characteristics;
    private CameraDevice _cameraDevice;
    private CameraCaptureSession _session;
    private CaptureRequest.Builder _previewBuilder;
    private CaptureRequest.Builder _captureBuilder;
    private ImageReader _imageReader;
    private TextureView _textureView;

    public EZCam(Context context) {
        _cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public void setCameraCallback(EZCamCallback callback) {
        _callback = callback;
    }

    /**
     * Camera ids indexed by CameraCharacteristics.LENS_FACING (0 front, 1 back, 2 external), the
     * first camera of each facing. A missing facing below the highest one found is null, so a
     * device with only a back camera gives [null, id].
     */
    public ArrayList<String> getCamerasList() {
        ArrayList<String> list = new ArrayList<>();
        try {
            for (String id : _cameraManager.getCameraIdList()) {
                Integer facing = _cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing == null)
                    continue;
                // Pads with nulls so index facing exists: a back camera (facing 1) on an empty
                // list adds two nulls, then index 1 is set, giving [null, id].
                while (list.size() <= facing)
                    list.add(null);
                // Keeps the first id seen per facing; later cameras with the same facing are
                // skipped.
                if (list.get(facing) == null)
                    list.set(facing, id);
            }
        } catch (CameraAccessException e) {
            // On failure the list built so far is returned.
            _callback.onError(e.getMessage());
        }
        return list;
    }

    public void selectCamera(String id) {
        try {
            _characteristics = _cameraManager.getCameraCharacteristics(id);
            // Assigned only after the characteristics load, so a failed call leaves the previous
            // selection in place.
            _cameraId = id;
        } catch (CameraAccessException e) {
            _callback.onError(e.getMessage());
        }
    }

    public <T> T getCharacteristic(CameraCharacteristics.Key<T> key) {
        // Needs a successful selectCamera first, since _characteristics starts null.
        return _characteristics.get(key);
    }

    /**
     * Applies to both the preview and the still request; call it after onCameraReady.
     */
    public <T> void setCaptureSetting(CaptureRequest.Key<T> key, T value) {
        // Both builders are set together in createSession and cleared together in close, so
        // checking one covers both; settings are accepted once createSession runs, even before
        // onConfigured.
        if (_previewBuilder == null)
            return;
        _previewBuilder.set(key, value);
        _captureBuilder.set(key, value);
    }

    /**
     * Opens the selected camera once the TextureView has its surface. templateType is the
     * CameraDevice template of the preview request (TEMPLATE_PREVIEW).
     */
    public void open(final int templateType, TextureView textureView) {
        _textureView = textureView;
        // With the surface already there no listener is needed; otherwise opening waits for
        // onSurfaceTextureAvailable.
        if (textureView.isAvailable()) {
            openCamera(templateType);
            return;
        }
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                openCamera(templateType);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    private void openCamera(final int templateType) {
        try {
            StreamConfigurationMap map = _characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // JPEG has no area limit, so the largest size wins; preview is capped at 2,073,600
            // pixels, so 1920x1080 is chosen over 4032x3024.
            Size jpegSize = largest(map.getOutputSizes(ImageFormat.JPEG), Integer.MAX_VALUE);
            Size previewSize = largest(map.getOutputSizes(SurfaceTexture.class), 1920 * 1080);

            _imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            // Kept to spot a stale open: if close or another open replaces _imageReader before
            // onOpened, that device is closed instead of used.
            final ImageReader imageReader = _imageReader;
            _imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // The Image passes to the callback, which must close it, or the reader's two
                    // slots fill up.
                    _callback.onPicture(reader.acquireLatestImage());
                }
            }, _handler);
            // Set before the device opens so the preview Surface made in createSession gets this
            // buffer size.
            _textureView.getSurfaceTexture().setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            _cameraManager.openCamera(_cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    if (_imageReader != imageReader) {
                        camera.close();
                        return;
                    }
                    _cameraDevice = camera;
                    createSession(templateType);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    close();
                    _callback.onCameraDisconnected();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    // Closes the given camera directly, since an error before onOpened leaves
                    // _cameraDevice unset or pointing elsewhere.
                    camera.close();
                    close();
                    _callback.onError("Camera device error " + error);
                }
            }, _handler);
        } catch (Exception e) {
            // CameraAccessException, or SecurityException without the CAMERA permission.
            _callback.onError(e.getMessage());
        }
    }

    private void createSession(int templateType) {
        try {
            Surface previewSurface = new Surface(_textureView.getSurfaceTexture());
            _previewBuilder = _cameraDevice.createCaptureRequest(templateType);
            _previewBuilder.addTarget(previewSurface);
            _captureBuilder = _cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            _captureBuilder.addTarget(_imageReader.getSurface());

            // Both surfaces go into the session so the preview and still requests each have a
            // valid target.
            _cameraDevice.createCaptureSession(Arrays.asList(previewSurface, _imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    _session = session;
                    _callback.onCameraReady();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // _session stays null here, so startPreview and takePicture remain no-ops
                    // while the device stays open until close.
                    _callback.onError("Camera session configuration failed");
                }
            }, _handler);
        } catch (CameraAccessException e) {
            _callback.onError(e.getMessage());
        }
    }

    // The largest size whose area does not pass maxArea, or the first size when none fits.
    private static Size largest(Size[] sizes, long maxArea) {
        Size best = null;
        for (Size s : sizes) {
            long area = (long) s.getWidth() * s.getHeight();
            // Area is computed in long; with equal areas the strict comparison keeps the earlier
            // size.
            if (area <= maxArea && (best == null || area > (long) best.getWidth() * best.getHeight()))
                best = s;
        }
        // An empty array throws here, which openCamera's catch reports through onError.
        return best != null ? best : sizes[0];
    }

    public void startPreview() {
        if (_session == null)
            return;
        try {
            // Built from the builder on each call, so settings made with setCaptureSetting show
            // after the next startPreview.
            _session.setRepeatingRequest(_previewBuilder.build(), null, _handler);
        } catch (Exception e) {
            _callback.onError(e.getMessage());
        }
    }

    public void stopPreview() {
        if (_session == null)
            return;
        try {
            _session.stopRepeating();
        } catch (Exception e) {
            _callback.onError(e.getMessage());
        }
    }

    /**
     * The JPEG arrives later in EZCamCallback.onPicture.
     */
    public void takePicture() {
        if (_session == null)
            return;
        try {
            // A single capture; a running repeating preview request goes on.
            _session.capture(_captureBuilder.build(), null, _handler);
        } catch (Exception e) {
            _callback.onError(e.getMessage());
        }
    }

    public void close() {
        if (_session != null)
            _session.close();
        if (_cameraDevice != null)
            _cameraDevice.close();
        if (_imageReader != null)
            _imageReader.close();
        // Nulling _imageReader also makes a pending onOpened close its camera, and nulling
        // _session makes the session-bound methods no-ops again.
        _session = null;
        _cameraDevice = null;
        _imageReader = null;
        _previewBuilder = null;
        _captureBuilder = null;
    }
}
