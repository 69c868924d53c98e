package net.dalneza.jendelasekolah.android.library.photoview;

/**
 * Single-method callback that receives a dx and dy pair of float offsets.
 */
public interface OnViewDragListener {
    void onDrag(float dx, float dy);
}
