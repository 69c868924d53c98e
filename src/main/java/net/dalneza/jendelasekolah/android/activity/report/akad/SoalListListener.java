package net.dalneza.jendelasekolah.android.activity.report.akad;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

///
/// Touch listener for the SoalList RecyclerView: reports a tap or a long press on a row with its
/// adapter position (NO_POSITION, -1, when the row is not bound).
///
public class SoalListListener implements RecyclerView.OnItemTouchListener
{
    public interface ClickListener
    {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private final GestureDetector _gestureDetector;
    private final ClickListener _clickListener;

    public SoalListListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener)
    {
        _clickListener = clickListener;
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && _clickListener != null)
                    _clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e)
    {
        // Only reports the tap; the event is not consumed, so the list still scrolls.
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child != null && _clickListener != null && _gestureDetector.onTouchEvent(e))
            _clickListener.onClick(child, rv.getChildAdapterPosition(child));

        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e)
    {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {

    }
}
