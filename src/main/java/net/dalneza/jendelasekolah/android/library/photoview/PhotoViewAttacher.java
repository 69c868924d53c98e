package net.dalneza.jendelasekolah.android.library.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Zoom and pan for PhotoView. The image matrix is the base matrix (the caller's scale type) followed
 * by the user's zoom and pan; the zoom stays between 1 and MAX_SCALE and the image is kept over the
 * view, or placed like the base fit where it is smaller than the view.
 */
class PhotoViewAttacher implements OnGestureListener, View.OnLayoutChangeListener {
    private static final float MAX_SCALE = 4.0f;

    private final ImageView _view;
    private final GestureDetector _dragDetector;
    private final ScaleGestureDetector _scaleDetector;
    private final Matrix _baseMatrix = new Matrix();
    private final Matrix _suppMatrix = new Matrix();
    private final Matrix _drawMatrix = new Matrix();
    private final float[] _values = new float[9];
    private ImageView.ScaleType _scaleType = ImageView.ScaleType.FIT_CENTER;

    PhotoViewAttacher(ImageView view) {
        _view = view;
        _view.addOnLayoutChangeListener(this);
        _dragDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!_scaleDetector.isInProgress())
                    onDrag(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                PhotoViewAttacher.this.onFling(e2.getX(), e2.getY(), velocityX, velocityY);
                return true;
            }
        });
        _scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                PhotoViewAttacher.this.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    ImageView.ScaleType getScaleType() {
        return _scaleType;
    }

    void setScaleType(ImageView.ScaleType scaleType) {
        // MATRIX has no fit of its own, so it keeps the current base fit.
        if (scaleType == null || scaleType == ImageView.ScaleType.MATRIX || scaleType == _scaleType)
            return;
        _scaleType = scaleType;
        update();
    }

    boolean onTouch(MotionEvent event) {
        // While zoomed in, or during a pinch, a scrolling parent must not take the gesture.
        ViewParent parent = _view.getParent();
        if (parent != null && (getScale() > 1.0f || event.getPointerCount() > 1))
            parent.requestDisallowInterceptTouchEvent(true);

        _scaleDetector.onTouchEvent(event);
        _dragDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        _suppMatrix.postTranslate(dx, dy);
        apply();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        // No fling scrolling: the image stays where the drag left it.
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        float f = Math.max(1.0f / scale, Math.min(MAX_SCALE / scale, scaleFactor));
        _suppMatrix.postScale(f, f, focusX, focusY);
        apply();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
            update();
    }

    /**
     * Rebuilds the base matrix from the drawable, view size and scale type, and drops the zoom.
     */
    void update() {
        _baseMatrix.reset();
        _suppMatrix.reset();

        Drawable d = _view.getDrawable();
        float vw = getViewWidth(), vh = getViewHeight();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            RectF src = new RectF(0, 0, dw, dh);
            RectF dst = new RectF(0, 0, vw, vh);
            float s;
            switch (_scaleType) {
                case CENTER:
                    _baseMatrix.postTranslate((vw - dw) / 2, (vh - dh) / 2);
                    break;
                case CENTER_CROP:
                    s = Math.max(vw / dw, vh / dh);
                    _baseMatrix.postScale(s, s);
                    _baseMatrix.postTranslate((vw - dw * s) / 2, (vh - dh * s) / 2);
                    break;
                case CENTER_INSIDE:
                    s = Math.min(1.0f, Math.min(vw / dw, vh / dh));
                    _baseMatrix.postScale(s, s);
                    _baseMatrix.postTranslate((vw - dw * s) / 2, (vh - dh * s) / 2);
                    break;
                case FIT_XY:
                    _baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                    break;
                case FIT_START:
                    _baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
                    break;
                case FIT_END:
                    _baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
                    break;
                default:
                    _baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                    break;
            }
        }
        apply();
    }

    private float getScale() {
        _suppMatrix.getValues(_values);
        return _values[Matrix.MSCALE_X];
    }

    private float getViewWidth() {
        return _view.getWidth() - _view.getPaddingLeft() - _view.getPaddingRight();
    }

    private float getViewHeight() {
        return _view.getHeight() - _view.getPaddingTop() - _view.getPaddingBottom();
    }

    // Keeps the image over the view, then hands the combined matrix to the view.
    private void apply() {
        Drawable d = _view.getDrawable();
        if (d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            _drawMatrix.set(_baseMatrix);
            _drawMatrix.postConcat(_suppMatrix);
            _drawMatrix.mapRect(rect);
            _suppMatrix.postTranslate(
                    fix(rect.left, rect.right, getViewWidth()),
                    fix(rect.top, rect.bottom, getViewHeight()));
        }
        _drawMatrix.set(_baseMatrix);
        _drawMatrix.postConcat(_suppMatrix);
        _view.setImageMatrix(_drawMatrix);
    }

    // The shift that brings one side of the image back: an image smaller than the view is placed
    // like the base fit, a larger one may not leave a gap at either edge.
    private float fix(float start, float end, float size) {
        float len = end - start;
        if (len <= size) {
            switch (_scaleType) {
                case FIT_START:
                    return -start;
                case FIT_END:
                    return size - end;
                default:
                    return (size - len) / 2 - start;
            }
        }
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
