/*
 * Single-method callback contract that receives the ImageView for an outside-photo tap.
 */
package net.dalneza.jendelasekolah.android.library.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
