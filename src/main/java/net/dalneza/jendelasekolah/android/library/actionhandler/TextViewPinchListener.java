/*
 * Turns a two-finger pinch into a text scale ratio and hands it to applyTextSize, which subclasses
 * implement. When the second finger lands, the finger distance and the current ratio are saved as
 * a baseline. Later two-finger events rescale from that baseline, so the ratio carries over from
 * one gesture to the next.
 */
package net.dalneza.jendelasekolah.android.library.actionhandler;

import android.view.MotionEvent;
import android.view.View;

public abstract class TextViewPinchListener implements View.OnTouchListener {
    private static final float STEP = 100;
    private float _ratio = 1.0f;
    private int _baseDist;
    private float _baseRatio;

    private int getDistance(MotionEvent event) {
        int x = (int) (event.getX(0) - event.getX(1));
        int y = (int) (event.getY(0) - event.getY(1));
        return (int) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getPointerCount() == 2) {
            int action = event.getAction();
            int pureAction = action & MotionEvent.ACTION_MASK;
            if (pureAction == MotionEvent.ACTION_POINTER_DOWN) {
                _baseDist = getDistance(event);
                _baseRatio = _ratio;
            } else {
                // Every 100 pixels of spread doubles the ratio and every 100 pixels of pinch
                // halves it: from a base of 1.0, moving the fingers 150 pixels apart gives 2^1.5,
                // about 2.83.
                float delta = (getDistance(event) - _baseDist) / STEP;
                float multi = (float) Math.pow(2, delta);
                // The result is held within 0.1 to 1024, however far the fingers move.
                _ratio = Math.min(1024.0f, Math.max(0.1f, _baseRatio * multi));

                applyTextSize(_ratio);
            }
        }
        // Returns true even for one-finger events, so the view always consumes the touch.
        return true;
    }

    protected abstract void applyTextSize(float ratio);
}
