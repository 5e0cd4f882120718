package com.belsavia.tinytunes.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new place. A drag starts with a touch on the left
 * edge of a row (the grabber strip, {@link #GRABBER_WIDTH_DP} wide) and ends where the finger is
 * lifted: the {@link DropListener} then gets the row's old and new list positions. Touches that
 * start anywhere else, or that are lifted on the row they started on, behave as in a plain
 * ListView (scroll, click, long click).
 */
public class DDListView extends ListView {

    /**
     * Width of the strip at the left of each row that starts a drag.
     */
    public static final int GRABBER_WIDTH_DP = 48;

    /**
     * Told where a dragged row was dropped.
     */
    public interface DropListener {
        /**
         * @param from the list position the row was dragged from
         * @param to the list position it was dropped on
         */
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private final int grabberWidth;
    private final int touchSlop;

    /** Position of the row under the finger at ACTION_DOWN, or INVALID_POSITION. */
    private int dragFrom = INVALID_POSITION;
    private float downY;
    /** True once the finger moved off the start point, after the list was told to cancel. */
    private boolean dragging = false;
    private View draggedView;

    public DDListView(Context context) {
        this(context, null);
    }

    public DDListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DDListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        grabberWidth = (int) (GRABBER_WIDTH_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    /**
     * Watches the gesture before the list and its rows see it. Once a grabber drag moves, the
     * list gets a cancel (so it neither scrolls nor clicks) and the rest of the gesture is kept
     * here until the drop.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (dropListener == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                endDrag();
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != INVALID_POSITION && ev.getX() <= grabberWidth) {
                    dragFrom = position;
                    downY = ev.getY();
                }
                return super.dispatchTouchEvent(ev);

            case MotionEvent.ACTION_MOVE:
                if (dragFrom == INVALID_POSITION) {
                    return super.dispatchTouchEvent(ev);
                }
                if (!dragging) {
                    if (Math.abs(ev.getY() - downY) <= touchSlop) {
                        return super.dispatchTouchEvent(ev);
                    }
                    startDrag(ev);
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (dragFrom == INVALID_POSITION) {
                    return super.dispatchTouchEvent(ev);
                }
                int from = dragFrom;
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                boolean moved = to != INVALID_POSITION && to != from && from < getCount() && to < getCount();
                if (!moved && !dragging) {
                    // A tap on the grabber: let the list click the row as usual.
                    dragFrom = INVALID_POSITION;
                    return super.dispatchTouchEvent(ev);
                }
                if (!dragging) {
                    startDrag(ev);
                }
                endDrag();
                if (moved) {
                    dropListener.drop(from, to);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                endDrag();
                return wasDragging || super.dispatchTouchEvent(ev);

            default:
                return dragging || super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Cancels the list's own handling of the gesture and dims the dragged row.
     */
    private void startDrag(MotionEvent ev) {
        dragging = true;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        draggedView = getChildAt(dragFrom - getFirstVisiblePosition());
        if (draggedView != null) {
            draggedView.setAlpha(0.5f);
        }
    }

    private void endDrag() {
        if (draggedView != null) {
            draggedView.setAlpha(1f);
            draggedView = null;
        }
        dragging = false;
        dragFrom = INVALID_POSITION;
    }
}
