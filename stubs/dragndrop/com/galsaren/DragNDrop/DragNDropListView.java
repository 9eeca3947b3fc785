/*
 * Stand-in for the DragNDrop list view (no registry serves it): a ListView whose rows are dragged
 * by their handle, an ImageView of the row. A touch on a handle starts the drag (onStartDrag, then
 * onRemove of the row's position), each move calls onDrag with the point in list coordinates, and
 * lifting the finger ends it (onStopDrag, then onDrop from the start position to the one under the
 * finger). Touches elsewhere, such as on a row's check box, work as in any list.
 */
package com.galsaren.DragNDrop;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    private DragListener dragListener;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private View dragItem;
    private int startPosition = INVALID_POSITION;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragItem == null) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            if (dragListener != null) {
                dragListener.onDrag(x, y, this);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            View item = dragItem;
            dragItem = null;
            if (dragListener != null) {
                dragListener.onStopDrag(item);
            }
            int to = pointToPosition(x, y);
            if (dropListener != null) {
                dropListener.onDrop(startPosition, to == INVALID_POSITION ? startPosition : to);
            }
            startPosition = INVALID_POSITION;
            break;
        }
        return true;
    }

    /**
     * Starts a drag when the point lies on the handle of a row.
     */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || !onHandle(row, x - row.getLeft(), y - row.getTop())) {
            return false;
        }
        dragItem = row;
        startPosition = position;
        if (dragListener != null) {
            dragListener.onStartDrag(row);
        }
        if (removeListener != null) {
            removeListener.onRemove(position);
        }
        return true;
    }

    private static boolean onHandle(View view, int x, int y) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view instanceof ImageView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            Rect frame = new Rect();
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                child.getHitRect(frame);
                if (frame.contains(x, y) && onHandle(child, x - child.getLeft(), y - child.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }
}
