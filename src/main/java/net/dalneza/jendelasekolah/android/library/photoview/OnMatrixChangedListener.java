/*
 * Single-method callback contract whose one method receives a RectF.
 */
package net.dalneza.jendelasekolah.android.library.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
