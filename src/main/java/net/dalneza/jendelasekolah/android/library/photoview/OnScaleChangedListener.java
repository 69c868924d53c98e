/*
 * Single-method callback that receives a scale factor and two focus coordinates.
 */
package net.dalneza.jendelasekolah.android.library.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
