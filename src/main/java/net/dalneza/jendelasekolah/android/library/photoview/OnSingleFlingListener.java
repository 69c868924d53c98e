package net.dalneza.jendelasekolah.android.library.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {
    /**
     * The boolean result goes back to whichever caller dispatches the fling.
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
