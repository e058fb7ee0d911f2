/*
 * Lets a drag in a strip along the right edge scroll the content directly. The strip is 32 dp wide
 * and works only when fast scroll is on. onInterceptTouchEvent claims the down event from the
 * children, and onTouchEvent maps the finger's height to a scroll position. The float page view is
 * hidden on the down event and given back its earlier visibility on up or cancel.
 */
package cn.velvevik.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that, with fast scroll on, jumps to the position of a drag along its right edge.
 * The float page view (the floating page buttons) is hidden during such a drag.
 */
public class FastScrollView extends ScrollView {

    private boolean fastScroll = false;
    private boolean dragging = false;
    private View floatPageView;
    private int floatVisibility;

    public FastScrollView(Context context) {
        super(context);
    }

    public FastScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFastScroll(boolean enabled) {
        fastScroll = enabled;
        setVerticalScrollBarEnabled(true);
    }

    public void setFloatPageView(View view) {
        floatPageView = view;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true on a down event in the strip keeps child views from ever receiving that
        // gesture.
        if (fastScroll && ev.getAction() == MotionEvent.ACTION_DOWN
                && ev.getX() > getWidth() - 32 * getResources().getDisplayMetrics().density) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // The drag mode is fixed on the down event and held until up or cancel.
            dragging = fastScroll && ev.getX() > getWidth() - 32 * getResources().getDisplayMetrics().density;
            if (dragging && floatPageView != null) {
                floatVisibility = floatPageView.getVisibility();
                floatPageView.setVisibility(View.INVISIBLE);
            }
        }
        if (!dragging) return super.onTouchEvent(ev);
        if (getChildCount() > 0 && getHeight() > 0) {
            // The finger's fraction of the view height picks the same fraction of the scroll
            // range. Example: a child 3000 px tall in a 1000 px view gives a range of 2000, and y
            // = 250 gives 0.25, so scrollTo(0, 500).
            int range = getChildAt(0).getHeight() - getHeight();
            float f = Math.max(0, Math.min(1, ev.getY() / getHeight()));
            scrollTo(0, (int) (range * f));
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (floatPageView != null) floatPageView.setVisibility(floatVisibility);
        }
        return true;
    }
}
