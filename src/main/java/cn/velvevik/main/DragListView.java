/*
 * Extends ListView so rows can be reordered by dragging a handle. A down touch over the row's
 * dict_up_button column snapshots the row into a bitmap shown in a floating window; onTouchEvent
 * then moves that window, maps the finger's y to a drop position, resizes rows, auto-scrolls near
 * the edges and reports changes to DragListener. On release DropListener gets the origin and drop
 * positions and row sizes are restored. Dragging works only while at least one listener is set.
 */
package cn.velvevik.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.velvevik.bluedictpro.R;

public class DragListView extends ListView {

    private Rect hitRect = new Rect();

    /**
     * Never reassigned in the shown code, so rows are always given height -1, the value of
     * MATCH_PARENT.
     */
    private int childHeight = -1;

    /**
     * A touch below lowerScrollBound or above upperScrollBound starts auto-scrolling.
     */
    private int lowerScrollBound;
    private int upperScrollBound;
    
    private int listHeight;

    private ImageView dragView;
    private WindowManager.LayoutParams dragLayoutParams;
    private Bitmap dragBitmap;
    private WindowManager windowManager;

    // Shows a floating copy of the dragged row on top of the list
    private void startDrag(Bitmap bm, int y) {
        stopDrag();

        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP;
        dragLayoutParams.x = 0;
        // Touch y minus the finger's offset inside the row plus the list's screen offset places
        // the copy's top where the row's top was.
        dragLayoutParams.y = y - itemOffset + screenOffset;

        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable or touchable, so touches keep reaching the list below the floating copy.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;

        ImageView v = new ImageView(getContext());
        int backGroundColor = 0xCCFF8800;
        v.setBackgroundColor(backGroundColor);
        v.setImageBitmap(bm);
        dragBitmap = bm;

        windowManager = (WindowManager)getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, dragLayoutParams);
        dragView = v;
    }

    /**
     * Walks the children resetting height and visibility; on the first missing child it optionally
     * resets the adapter while keeping the scroll position, lays out again and retries, and
     * returns when that index is still empty.
     */
    private void restoreChildren(boolean updateDropPosition) {
        int position = 0;
        while (true) {
            View child = getChildAt(position);
            if (child == null) {
                if(updateDropPosition) {
                	int visPos = getFirstVisiblePosition();
                	int offset = getChildAt(0).getTop();
                	setAdapter(getAdapter());
                	setSelectionFromTop(visPos, offset);
                }
                layoutChildren();
                child = getChildAt(position);
                if (child == null)
                    return;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = childHeight;
            child.setLayoutParams(params);
            child.setVisibility(View.VISIBLE);
            position++;
        }
    }

    // Collapses the source row and opens a gap at the drop position
    private void updateChildren() {
        // Child index of the drop slot; when dropping below the origin it moves one further
        // because the source row still takes a slot above, e.g. first visible 0, origin 2, drop 5
        // gives index 6.
        int firstPosition = dropPosition - getFirstVisiblePosition();
        if(dropPosition > originPosition)
        	firstPosition++;

        View srcView = getChildAt(originPosition - getFirstVisiblePosition());
        View child;
        int position = 0;
        while ((child = getChildAt(position)) != null) {
        	int height = childHeight;
            int visibility = View.VISIBLE;

            // The source row shrinks to 1 pixel; when the drop is its own position it keeps its
            // height but turns invisible.
            if (child.equals(srcView)) {
            	height = 1;
            	if(dropPosition == originPosition) {
            		height = childHeight;
            		visibility = View.INVISIBLE;
            	}
            }
            else if (position == firstPosition && dropPosition < getCount() - 1) {
                height = -1;
            }


            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = height;
            child.setLayoutParams(params);
            child.setVisibility(visibility);
            position++;
        }
    }
    
    /**
     * Once the finger leaves the zone where the drag began, the bounds snap to the quarter lines;
     * with listHeight 800 the upper bound becomes 200 once y >= 200 and the lower 600 once y <=
     * 600.
     */
    private void updateScrollBounds(int y)
    {
        if(y >= listHeight / 4)
            upperScrollBound = listHeight / 4;
        if(y <= listHeight * 3 / 4)
            lowerScrollBound = listHeight * 3 / 4;
    }

    private void moveDragView(int x, int y) {
        dragView.getWidth();
        // Only y moves the copy; x is ignored.
        dragLayoutParams.y = y - itemOffset + screenOffset;
        windowManager.updateViewLayout(dragView, dragLayoutParams);
    }
    
    /**
     * Leaves the window untouched when no drag view is shown.
     */
    public void stopDrag() {
        if (dragView != null) {
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            dragView.setVisibility(GONE);
            wm.removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
        try {
	        if (dragBitmap != null) {
	            dragBitmap = null;
	        }
        } catch (Exception e) {
		}
    }

    private int originPosition;
    private int dropPosition;

    private int itemHeight;

    private int itemOffset;
    private int screenOffset;

    public DragListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private final int touchSlop;

    // Maps a touch y coordinate to the position the dragged row would drop at
    private int pointToDropPosition(int y) {
        // Moves y to the dragged row's top plus a quarter of its height, e.g. touch 230,
        // itemOffset 30, itemHeight 80 gives 180.
        y = y - itemOffset - itemHeight / 4;
        int result = 0;
        int position = positionAt(0, y);
        if (position >= 0) {
        	// A hit at or above the origin maps one row further down, e.g. hitting row 1 with
        	// origin 3 gives 2; above the list gives 0, and a miss below gives -1, which
        	// onTouchEvent ignores.
        	if(position <= originPosition)
        		position++;
            result = position;
        } else if (y < 0) {
            result = 0;
        } else {
            result = position;
        }

        return result;
    }

    private int positionAt(int x, int y) {
        Rect r = hitRect;
        int numChildren = getChildCount();
        // Scans children from last to first and returns the adapter position, or -1 when no child
        // contains the point.
        for (int i = numChildren - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(r);
            if (r.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragListener != null || dropListener != null) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                
                int pos = this.pointToPosition(x, y);
                if (pos == AdapterView.INVALID_POSITION) {
                    return super.onInterceptTouchEvent(ev);
                }
                ViewGroup item = (ViewGroup) getChildAt(pos - getFirstVisiblePosition());

                // Saved for startDrag and moveDragView to place the floating copy relative to the
                // finger.
                itemOffset = y - item.getTop();
                itemHeight = item.getHeight();
                screenOffset = (int) ev.getRawY() - y;

                // Rows are expected to contain a view with id dict_up_button; only its horizontal
                // extent is tested.
                View dragHandle = item.findViewById(R.id.dict_up_button);

                Rect r = hitRect;
                r.left = dragHandle.getLeft();
                r.right = dragHandle.getRight();
                r.top = dragHandle.getTop();
                r.bottom = dragHandle.getBottom();

                // Dragging starts only when the touch hits the handle column
                if (r.left < x && x < r.right) {
                    item.setDrawingCacheEnabled(true);
                    // Copies the drawing cache so the bitmap outlives disabling the cache on the
                    // next line.
                    Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
                    item.setDrawingCacheEnabled(false);
                    startDrag(bitmap, (int) ev.getY());

                    this.dropPosition = pos;
                    originPosition = this.dropPosition;
                    listHeight = getHeight();
                    int touchSlop = this.touchSlop;
                    // The starting bounds lie at least touchSlop from the touch, so a drag begun
                    // near an edge does not scroll at once.
                    upperScrollBound = Math.min(y - touchSlop, listHeight / 4);
                    lowerScrollBound = Math.max(y + touchSlop, listHeight * 3
                            / 4);
                    // The event is not intercepted here; onTouchEvent drives the drag while
                    // dragView is non-null.
                    return false;
                }

                // A touch outside the handle discards any leftover floating copy.
                stopDrag();
                break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While a drag is shown every event is consumed here, so the ListView's own scrolling and
        // clicks don't run.
        if ((dragListener != null || dropListener != null) && dragView != null) {
            int action = ev.getAction(); 
            switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                moveDragView(x, y);
            	
                int position = pointToDropPosition(y);
                if (position >= 0) {
                    if (action == MotionEvent.ACTION_DOWN
                            || position != dropPosition) {
                        // The listener gets the previous and new drop positions before
                        // dropPosition is updated.
                        if(dragListener != null)
                        	dragListener.onDrag(dropPosition, position);

                        dropPosition = position;
                        updateChildren();
                    }
                    updateScrollBounds(y);
                    // Auto-scroll faster the closer the touch is to the list edge
                    int speed = 0;
                    // With listHeight 800 and lower bound 600, y 650 scrolls by 4 and y 750 (past
                    // 700) by 16; the upper side mirrors this with negative speeds.
                    if (y > lowerScrollBound) {
                        if (y > (listHeight + lowerScrollBound) / 2) {
                            speed = 16;
                        } else {
                            speed = 4;
                        }
                    } else if (y < upperScrollBound) {
                        if (y < upperScrollBound / 2) {
                            speed = -16;
                        } else {
                            speed = -4;
                        }
                    }
                    if (speed != 0) {
                        // Scrolls by re-seating the row at mid-height speed pixels higher; the
                        // second probe covers a midpoint that falls on a divider.
                        int ref = pointToPosition(0, listHeight / 2);
                        if (ref == AdapterView.INVALID_POSITION) {
                            ref = pointToPosition(0, listHeight / 2
                                    + getDividerHeight() + 64);
                        }
                        View v = getChildAt(ref - getFirstVisiblePosition());
                        if (v != null) {
                            int pos = v.getTop();
                            setSelectionFromTop(ref, pos - speed);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Rect r = hitRect;
                dragView.getDrawingRect(r);
                stopDrag();

                // a cancelled drag drops nothing
                if (action == MotionEvent.ACTION_UP && dropListener != null && dropPosition >= 0 && dropPosition < getCount()) {
					// The list does not reorder its data itself; restoreChildren(false) afterwards
					// only resets row heights and visibility.
					dropListener.onDrop(originPosition, dropPosition);
                }
                restoreChildren(false);
                break;
            }
            return true;
        }

        return super.onTouchEvent(ev);
    }

    private DragListener dragListener;
    private DropListener dropListener;

    public interface DragListener {
        /**
         * from is the previous drop position and to the new one.
         */
        void onDrag(int from, int to);
    }

    public interface DropListener {
        /**
         * from is the position where the drag began and to the final drop position.
         */
        void onDrop(int from, int to);
    }

    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }
}
