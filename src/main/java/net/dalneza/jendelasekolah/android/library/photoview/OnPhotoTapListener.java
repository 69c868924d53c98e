/*
 * Single-method callback that receives an ImageView plus two float coordinates.
 */
package net.dalneza.jendelasekolah.android.library.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView imageView, float x, float y);
}
