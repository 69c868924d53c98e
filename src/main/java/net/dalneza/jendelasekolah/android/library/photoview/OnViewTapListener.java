package net.dalneza.jendelasekolah.android.library.photoview;

import android.view.View;

/**
 * Single-method callback that receives a View and two float coordinates.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
