/*
 * Stand-in for android-wheel's WheelView (no registry serves android-wheel): a vertical wheel that
 * shows its adapter's items around the current one, the current one in the middle, and moves one
 * item for each item height that a drag covers. A setCurrentItem that moves the wheel tells the
 * changing listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Built on LinearLayout with real child views per item, unlike android-wheel, whose WheelView
 * extends View and draws its items itself.
 */
public class WheelView extends LinearLayout {

    /**
     * Items shown above and below the current one.
     */
    private static final int SIDE_ITEMS = 1;

    private WheelViewAdapter adapter;
    private int currentItem = 0;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private float lastY;

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        showItems();
    }

    public WheelViewAdapter getViewAdapter() {
        return adapter;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Moves to the item at once; there is no animation.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // Out-of-range indexes are clamped to the first or last item here, while android-wheel
        // ignores them unless the wheel is cyclic, which this stub cannot be.
        int newItem = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        int old = currentItem;
        if (old == newItem) {
            return;
        }
        currentItem = newItem;
        showItems();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, newItem);
        }
    }

    private void showItems() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = currentItem - SIDE_ITEMS; i <= currentItem + SIDE_ITEMS; i++) {
            View item;
            if (i >= 0 && i < adapter.getItemsCount()) {
                item = adapter.getItem(i, null, this);
                item.setBackgroundColor(i == currentItem ? Color.WHITE : Color.TRANSPARENT);
            } else {
                // An empty slot above the first or below the last item keeps the current one in the middle.
                item = adapter.getItem(currentItem, null, this);
                item.setVisibility(INVISIBLE);
            }
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastY = event.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        case MotionEvent.ACTION_MOVE:
            int itemHeight = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
            if (itemHeight > 0) {
                int steps = (int) ((lastY - event.getY()) / itemHeight);
                if (steps != 0) {
                    lastY -= steps * itemHeight;
                    setCurrentItem(currentItem + steps);
                }
            }
            return true;
        }
        return true;
    }
}
