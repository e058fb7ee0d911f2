/*
 * Adds pull and push gestures to a ListView by measuring the vertical distance between a finger's
 * down and up events. A drag of more than 60 dp reports onRefresh(true) when it goes down with the
 * list's first row visible, or onRefresh(false) when it goes up, to the one registered listener.
 */
package cn.velvevik.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView with one (empty) header row, so adapter positions start at 1. A pull down from the
 * top of the list calls onRefresh(true); a push up calls onRefresh(false).
 */
public class RefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh(boolean up);
    }

    private OnRefreshListener refreshListener;
    /**
     * The value -1 marks that no ACTION_DOWN has been recorded for the current gesture. It is
     * reset after every ACTION_UP.
     */
    private float downY = -1;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View header = new View(context);
        // One pixel tall, so the header is practically invisible. It is added as not selectable.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                // The threshold is 60 dp in pixels, e.g. 120 px at density 2. A drag of exactly
                // that size triggers nothing.
                float min = 60 * getResources().getDisplayMetrics().density;
                if (downY >= 0 && refreshListener != null) {
                    // Only a downward drag requires the top row (position 0, the header) to be
                    // visible. An upward drag fires from any scroll position.
                    if (dy > min && getFirstVisiblePosition() == 0) {
                        refreshListener.onRefresh(true);
                    } else if (dy < -min) {
                        refreshListener.onRefresh(false);
                    }
                }
                downY = -1;
                break;
            default:
                break;
        }
        // Every event still goes to ListView, so normal scrolling and clicks keep working
        // alongside the gesture check.
        return super.onTouchEvent(ev);
    }
}
