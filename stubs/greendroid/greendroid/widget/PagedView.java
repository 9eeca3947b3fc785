/*
 * Stand-in for GreenDroid's PagedView (no registry serves GreenDroid): a horizontal pager over a
 * PagedAdapter that shows one page at a time. A page is asked of the adapter when it is first
 * shown, and kept until the adapter's data changes. A horizontal swipe, scrollToPage,
 * smoothScrollToPage or smoothScrollToNext changes the page; the listener hears of a touch's start
 * and end and of every page change, once the new page is in place.
 */
package greendroid.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class PagedView extends ViewGroup {

    public interface OnPagedViewChangeListener {
        void onStartTracking(PagedView pagedView);

        void onStopTracking(PagedView pagedView);

        void onPageChanged(PagedView pagedView, int previousPage, int newPage);
    }

    private PagedAdapter adapter;
    private OnPagedViewChangeListener listener;
    private int currentPage = 0;
    private final SparseArray<View> pages = new SparseArray<View>();
    /**
     * The pages are asked for at the next measure, since callers may finish their set-up after
     * setAdapter.
     */
    private boolean pagesPending = false;
    private float downX;
    private boolean dragging = false;
    private final int touchSlop;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildPages();
        }
    };

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
        this.listener = listener;
    }

    public void setAdapter(PagedAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        currentPage = 0;
        pagesPending = true;
        requestLayout();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void scrollToPage(int page) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        int newPage = Math.max(0, Math.min(page, count - 1));
        int previous = currentPage;
        currentPage = newPage;
        if (previous != newPage) {
            showCurrentPage();
            if (listener != null) {
                listener.onPageChanged(this, previous, newPage);
            }
        }
    }

    /**
     * Jumps to the page at once, unlike GreenDroid's PagedView, which scrolls to it in an
     * animation.
     */
    public void smoothScrollToPage(int page) {
        scrollToPage(page);
    }

    public void smoothScrollToNext() {
        scrollToPage(currentPage + 1);
    }

    private int getPageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Forgets the pages and shows the current one, asked of the adapter again.
     */
    private void buildPages() {
        pagesPending = false;
        pages.clear();
        if (currentPage >= getPageCount()) {
            currentPage = Math.max(0, getPageCount() - 1);
        }
        showCurrentPage();
    }

    private void showCurrentPage() {
        removeAllViewsInLayout();
        if (currentPage < getPageCount()) {
            View page = pages.get(currentPage);
            if (page == null) {
                page = adapter.getView(currentPage, null, this);
                pages.put(currentPage, page);
            }
            LayoutParams params = page.getLayoutParams();
            addViewInLayout(page, -1, params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (pagesPending) {
            buildPages();
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? heightMeasureSpec
                    : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
            height = child.getMeasuredHeight();
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, r - l, getChildAt(0).getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
            if (listener != null) {
                listener.onStartTracking(this);
            }
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (listener != null) {
                listener.onStopTracking(this);
            }
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            float dx = ev.getX() - downX;
            dragging = false;
            if (Math.abs(dx) > touchSlop) {
                // The page stays put while the finger moves and changes only when it lifts,
                // whereas GreenDroid's PagedView moves the pages with the finger.
                scrollToPage(dx < 0 ? currentPage + 1 : currentPage - 1);
            }
        }
        return true;
    }
}
