/*
 * A horizontal carousel that places its children side by side, each one a third of the measured
 * width wide, shifted by one shared float offset. Touches drag that offset, fling it with a
 * decaying force, or snap it so the current child lands in the middle slot, and each change calls
 * requestLayout. Layout then resizes each child's mainmenu_icon image by its distance from the
 * center. Two runnables posted on a Handler drive the fling and slide animations, and a new
 * ACTION_DOWN removes both before anything else. The page listener must be set before the first
 * layout pass, since laying out each child calls it.
 */
package com.norrinor.eu.virtualtycoon.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.utils.Log;

import greendroid.widget.PagedView;

import java.util.LinkedList;

public class MenuSlider extends ViewGroup {

    public final String TAG = getClass().getSimpleName();

    /**
     * Three children fit across the view, so the middle slot spans from maxChildWidth to 2 *
     * maxChildWidth.
     */
    private final int OBJECTS_PER_PAGE = 3;
    private final float SCALE_FACTOR = 1.3f;

    private int forceLimit = 0;

    /**
     * Integer.MIN_VALUE marks the offset as not yet set; the first onMeasure replaces it with
     * maxChildWidth, which puts child 0 in the middle slot.
     */
    private float offset = Integer.MIN_VALUE;
    private int maxChildWidth = 0;
    private int maxChildHeight = 0;
    private int childIconHeight = 0;
    private int childIconWidth = 0;
    private int minChildHeight = 0;
    private int minChildWidth = 0;
    private int center = 0;
    private float lastPosX;
    private float originalX;

    private boolean isFlinging = false;
    private float flingForce;
    private float flingX, flingY;
    private int flingDirection;

    private boolean dragging;
    private long time;
    private boolean noPress = false;
    private View clickedView = null;

    /**
     * Each run moves the menu one step and posts itself again after 10 ms while flingForce is
     * positive; once the force reaches zero the menu snaps to the child nearest the center.
     */
    Runnable flingMenu = new Runnable() {
        @Override
        public void run() {
            flingIncrement();
            if(flingForce > 0) {
                animationHandler.postDelayed(flingMenu, 10);
            } else {
                jumpToNearest();
                isFlinging = false;
            }
        }
    };

    private int targetOffset;
    /**
     * Moves offset toward targetOffset and posts itself again with a 1 ms delay until the two are
     * equal.
     */
    Runnable slideMenu = new Runnable() {

        @Override
        public void run() {
            moveToNearestIncrement();
            if(offset != targetOffset) {
                animationHandler.postDelayed(slideMenu, 1);
            }
        }
    };

    /**
     * Index of the child in the middle slot, or the one that should be there after a snap; (1 -
     * currentChild) * maxChildWidth is the offset that centers it.
     */
    private int currentChild;
    private LinkedList<View> views;

    private Handler animationHandler;
    private PagedView.OnPagedViewChangeListener pageListener;

    public MenuSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentChild = 0;

        this.views = new LinkedList<View>();
        for(int i = 0; i < getChildCount(); i++) {
            this.views.add(getChildAt(i));
        }

        animationHandler = new Handler();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: a view 900 px wide gives 300 px slots and a center at 450.
        maxChildWidth = getMeasuredWidth() / OBJECTS_PER_PAGE;
        maxChildHeight = getMeasuredHeight();
        center = getMeasuredWidth() / 2;
        if(offset == Integer.MIN_VALUE) {
            offset = maxChildWidth ;
        }

        // The division runs first: for 900 px this is 450 * 3 = 1350, the force an ACTION_UP must
        // exceed to fling.
        forceLimit = getMeasuredWidth() / 2 * OBJECTS_PER_PAGE;
        Log.d(TAG, "Force limit for fling is now " + forceLimit);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(getChildCount() == 0) {
            return;
        }
        layoutAllChilds(l, t, r, b);
    }

    private void layoutAllChilds(int l, int t, int r, int b) {
        for(int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            // Child i spans from i * maxChildWidth + offset to (i + 1) * maxChildWidth + offset;
            // with offset 300 and 300 px slots, child 0 covers 300 to 600, the middle slot.
            layoutChild(v, (int)(i * maxChildWidth + offset), t, (int)((i + 1) * maxChildWidth + offset), b);
            ImageView iconView = (ImageView) v.findViewById(R.id.mainmenu_icon);
            LayoutParams lp = (FrameLayout.LayoutParams) iconView.getLayoutParams();

            // icon sizes are computed once, on the first layout pass
            if(childIconHeight == 0) {
                childIconHeight = (int) (0.5 * maxChildHeight);
                // The width keeps the icon's aspect ratio at the new height.
                childIconWidth = (iconView.getWidth() * childIconHeight) / iconView.getHeight();
                // The floor is 0.3 of the full icon size, derived from SCALE_FACTOR, and stops
                // icons far from the center from shrinking further.
                minChildHeight = (int) (childIconHeight * (SCALE_FACTOR - 1));
                minChildWidth = (int) (childIconWidth * (SCALE_FACTOR - 1));
            }


            //MENU-PICTURES SWITCHING

            //not current
            if(i != currentChild) {

                //center of this child to center of screen
                int centerChild = (int) (v.getLeft() + (maxChildWidth / 2));
                int distance = Math.abs(centerChild - center);

                // icons shrink linearly with their distance from the center
                int zoom = (int) (maxChildWidth / 2);
                float diff = SCALE_FACTOR - 1;
                float distanceRatio = diff / zoom;
                float maxDistance = distanceRatio * distance;

                // With 300 px slots, zoom is 150 and distanceRatio 0.002, so function is 1.3 at
                // distance 0, 1.0 at 150 px and 0.7 at 300 px.
                float function = 1.0f -
                        (maxDistance - diff);

                int newHeight = (int) (childIconHeight * function);
                lp.height = newHeight;
                int newWidth = (int) (childIconWidth * function);
                lp.width = newWidth;
                iconView.setLayoutParams(lp);

                if(lp.height < minChildHeight) {
                    lp.height = minChildHeight;
                }

                if(lp.width < minChildWidth) {
                    lp.width = minChildWidth;
                }

                layoutChild(v, (int) (i * maxChildWidth + offset), t, (int) ((i + 1) * maxChildWidth + offset), b);
            } else if(lp.height != childIconHeight || lp.width != childIconWidth) {
                lp.height = childIconHeight;
                lp.width = childIconWidth;
                iconView.setLayoutParams(lp);
                layoutChild(v, (int) (i * maxChildWidth + offset), t, (int) ((i + 1) * maxChildWidth + offset), b);
            }
            pageListener.onPageChanged(null, currentChild, currentChild);
        }
    }

    private void layoutChild(View view, int left, int top, int right, int bottom) {
        // AT_MOST lets each child measure itself no larger than one slot.
        int width = MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.AT_MOST);
        int height = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.AT_MOST);
        view.measure(width, height);
        LayoutParams params = view.getLayoutParams();
        // A fixed pixel height or width in the child's params replaces the bottom or right value
        // passed in, and that size is then used as the coordinate itself.
        if(params.height != LayoutParams.MATCH_PARENT && params.height != LayoutParams.WRAP_CONTENT) {
            bottom = params.height;
        }

        if(params.width != LayoutParams.MATCH_PARENT && params.width != LayoutParams.WRAP_CONTENT) {
            right = params.width;
        }

        view.layout(left, top, right, bottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Claiming DOWN and UP sends taps to this view's onTouchEvent rather than to the children;
        // other actions take the default path.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                return true;
            default:
                return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remembers whether this touch stopped a running fling, so that its release is not
                // treated as a click.
                noPress = isFlinging;
                stopFling();
                stopSlideToNearest();

                flingX = event.getX();
                flingY = event.getY();
                Log.d(TAG, "Got ACTION_DOWN at " + event.getX() + "," + event.getY());
                time = System.currentTimeMillis();
                lastPosX = event.getX();
                originalX = lastPosX;
                dragging = false;

                clickedView = null;
                // The touch x picks a slot: the left slot maps to currentChild - 1, the middle to
                // currentChild and the right to currentChild + 1; an edge slot with no child
                // leaves clickedView null.
                if(event.getX() < maxChildWidth) {
                    if(currentChild != 0) {
                        clickedView = getChildAt(currentChild - 1).findViewById(R.id.mainmenu_icon);
                    }
                } else if(event.getX() < maxChildWidth * 2){
                    clickedView = getChildAt(currentChild).findViewById(R.id.mainmenu_icon);
                } else {
                    if(currentChild != getChildCount() - 1) {
                        clickedView = getChildAt(currentChild + 1).findViewById(R.id.mainmenu_icon);
                    }
                }
                if(clickedView != null) {
                    clickedView.setPressed(true);
                }
                break;

            case MotionEvent.ACTION_UP: {
                if(clickedView != null) {
                    clickedView.setPressed(false);
                }
                Log.d(TAG,
                        "Got ACTION_UP at " + event.getX() + "," + event.getY() + " time "
                                + (System.currentTimeMillis() - time));
                float parsedPosX = event.getX();
                float parsedPosY = event.getY();
                // Straight-line distance between the down and up points, so vertical movement also
                // adds to the force.
                float deltaX = (float) Math.sqrt(Math.pow(flingX - parsedPosX, 2)
                        + Math.pow(flingY - parsedPosY, 2));
                // Speed in px per ms times 400: moving 300 px in 150 ms gives a force of 800.
                float force = 400 * deltaX / (event.getEventTime() - event.getDownTime());
                // Gives +1 for a release to the right of the down point and -1 to the left; equal
                // x values give 0/0, a NaN that the cast turns into 0.
                flingDirection = (int)((parsedPosX - flingX) / Math.abs(flingX - parsedPosX));

                Log.d(TAG, "Force: " + force);

                // Flings when the force exceeds forceLimit, or when the touch lasted under 200 ms
                // and moved over 20 px sideways. A drag over 10 px snaps back. Otherwise a tap
                // centers currentChild and clicks the pressed icon, unless the touch stopped a
                // fling.
                if(force > forceLimit || (event.getEventTime() - event.getDownTime() < 200
                        && Math.abs(originalX - parsedPosX) > 20)) {
                    fling(force);
                } else if(dragging && Math.abs(originalX - event.getX()) > 10) {
                    Log.d(TAG, "Something was not clicked!");
                    jumpToNearest();
                } else if(!noPress){
                    Log.d(TAG, "Something was clicked!");
                    offset = (1 - currentChild) * maxChildWidth;
                    requestLayout();
                    if(clickedView != null) {
                        clickedView.setPressed(false);
                        clickedView.performClick();
                    }
                } else {
                    jumpToNearest();
                }

            }
            break;

            case MotionEvent.ACTION_MOVE: {
                Log.d(TAG, "Got ACTION_MOVE at " + event.getX() + "," + event.getY());
                dragging = true;

                int step = (int) (event.getX() - lastPosX);
                // A step that would bring offset to maxChildWidth or more, or to (2 - childCount)
                // * maxChildWidth or less, is dropped; with 5 children and 300 px slots, offset
                // stays inside -900 to 300.
                if(offset + step < maxChildWidth && offset + step > (2 - getChildCount()) * maxChildWidth)
                {
                    offset += step;
                }

                lastPosX = event.getX();
                currentChild = getCenterMostView();
                requestLayout();
                break;
            }

            default:
                return false;
        }
        return true;
    }

    public int getCurrentPage() {
        return currentChild;
    }

    public void setOnItemChangedListener(PagedView.OnPagedViewChangeListener pagedViewChangeListener) {
        this.pageListener = pagedViewChangeListener;
    }

    /**
     * Returns the first child whose right edge lies past the middle of the view, or the last child
     * when none does.
     */
    public int getCenterMostView() {
        int screenSize = getWidth();
        int i;
        for(i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getWidth();
            int left = child.getLeft();
            if(left + width > screenSize / 2) {
                break;
            }
        }
        if(i > getChildCount() - 1)
        {
            i = getChildCount() - 1;
        }

        return i;
    }

    public void jumpToNearest() {
        // Example: currentChild 2 with 300 px slots gives targetOffset -300, which places child 2
        // at 300 to 600.
        targetOffset = (1 - currentChild) * maxChildWidth;
        startSlideToNearest();
    }

    public void fling(float force) {
        isFlinging = true;

        // Caps the force so the fling cannot carry offset past maxChildWidth to the right or past
        // -maxChildWidth * (childCount - 2) to the left.
        if(flingDirection == 1 && offset + force > maxChildWidth) {
            force = -offset + maxChildWidth;
        } else if(flingDirection == -1 && offset - force < -maxChildWidth * (getChildCount() - OBJECTS_PER_PAGE + 1)) {
            force = maxChildWidth * (getChildCount() - OBJECTS_PER_PAGE + 1) + offset;
        }

        flingForce = force;
        // The first step runs at once; later steps come from the handler.
        flingMenu.run();
    }

    public void stopFling() {
        isFlinging = false;
        animationHandler.removeCallbacks(flingMenu);
    }

    private void startSlideToNearest() {
        slideMenu.run();
    }

    private void stopSlideToNearest() {
        animationHandler.removeCallbacks(slideMenu);
    }

    protected void moveToNearestIncrement() {
        int increment = 20;
        int actualIncrement = (int) Math.abs(offset - targetOffset);
        // The offset moves 20 px toward the target per call; an offset of exactly 0, or a
        // remaining gap of 20 px or less, jumps straight to targetOffset.
        if(offset != 0 && actualIncrement > increment) {
            if(offset < targetOffset) {
                offset += increment;
            } else {
                offset -= increment;
            }
        } else {
            offset = targetOffset;
        }

        requestLayout();
    }

    protected void flingIncrement() {
        // Each step moves by a tenth of the remaining force and then removes a tenth of it, so a
        // force of 800 moves 80, then 72, then about 64 px; once it is 10 or less, one last 10 px
        // step is taken and the force drops to 0.
        int increment = (int)(flingDirection * flingForce * 0.1);
        if(flingForce > 10) {
            flingForce -= flingForce * 0.1;
        } else {
            flingForce = 0;
            increment = 10 * flingDirection;
        }

        offset += increment;
        currentChild = getCenterMostView();
        requestLayout();
    }

}
