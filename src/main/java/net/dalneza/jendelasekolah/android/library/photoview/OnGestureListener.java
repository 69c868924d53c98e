/*
 * Callback contract for drag offsets, fling start points with velocities, and focused scale steps.
 */
package net.dalneza.jendelasekolah.android.library.photoview;

interface OnGestureListener {
    void onDrag(float dx, float dy);
    void onFling(float startX, float startY, float velocityX, float velocityY);
    void onScale(float scaleFactor, float focusX, float focusY);
}
