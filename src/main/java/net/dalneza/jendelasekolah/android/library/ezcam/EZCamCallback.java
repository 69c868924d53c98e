package net.dalneza.jendelasekolah.android.library.ezcam;

import android.media.Image;

/**
 * Events from EZCam, all called on the main thread.
 */
public interface EZCamCallback {
    /**
     * The capture session exists: capture settings can be set and the preview started.
     */
    void onCameraReady();

    void onCameraDisconnected();

    /**
     * A JPEG still from takePicture. The receiver must close the Image.
     */
    void onPicture(Image image);

    void onError(String error);
}
