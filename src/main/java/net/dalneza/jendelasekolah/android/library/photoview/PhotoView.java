package net.dalneza.jendelasekolah.android.library.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that the user can pinch-zoom and pan. The scale type set by the caller is kept as the
 * base fit (zoom 1); the view itself always draws in MATRIX mode. Setting a new image or a new
 * size resets the zoom.
 */
public class PhotoView extends ImageView {
    private PhotoViewAttacher _attacher;
    // ImageView's constructor applies android:scaleType before the attacher exists.
    private ScaleType _pendingScaleType;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        _attacher = new PhotoViewAttacher(this);
        super.setScaleType(ScaleType.MATRIX);
        if (_pendingScaleType != null)
            _attacher.setScaleType(_pendingScaleType);
    }

    @Override
    public ScaleType getScaleType() {
        return _attacher == null ? super.getScaleType() : _attacher.getScaleType();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (_attacher == null)
            _pendingScaleType = scaleType;
        else
            _attacher.setScaleType(scaleType);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // setImageBitmap and android:src both come through here.
        super.setImageDrawable(drawable);
        if (_attacher != null)
            _attacher.update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return _attacher.onTouch(event);
    }
}
