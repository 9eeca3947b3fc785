/*
 * Makes its TextView children act as a segmented control in which one child at a time is marked as
 * selected. Clicking a child that is not selected calls setSelected, which swaps the pressed and
 * normal backgrounds between the old and new child, turns the new text black and the old text
 * white, and then informs an optional listener. onLayout reapplies the backgrounds from the
 * current field on every pass, choosing left, middle or right images by position. setEnabled
 * blocks selection and turns the text grey.
 */
package com.norrinor.eu.virtualtycoon.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.utils.Log;

/**
 * Custom class for creating TextViews that act as a ToggleButton which
 * can only be toggled.
 */
public class SwitchButton extends LinearLayout {
    public final String TAG = getClass().getSimpleName();

    /**
     * Auxiliary interface for allowing to add a change listener
     */
    public interface SelectionChangedListener {
        public void onSelectionChanged(View v);
    }

    /**
     * Normal and pressed images by position: the first child takes the left pair, the last child
     * the right pair, and all others the middle pair.
     */
    private int leftBackground = R.drawable.composite_left;
    private int middleBackground = R.drawable.composite_middle;
    private int rightBackground = R.drawable.composite_right;
    private int leftBackgroundSelected = R.drawable.composite_left_pressed;
    private int middleBackgroundSelected = R.drawable.composite_middle_pressed;
    private int rightBackgroundSelected = R.drawable.composite_right_pressed;

    private int width = 0;
    private int height = 0;
    private int childWidth = 0;
    private int childHeight = 0;

    private TextView current;
    private SelectionChangedListener selectionChangedListener;
    private boolean enabled = true;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SwitchButton(Context context) {
        super(context);

        init();
    }

    /**
     * Gives the first child the left background and the others the middle one, then picks the
     * first child as current; with no children, getChildAt(0) returns null and current stays null.
     */
    private void init() {
        current = null;
        if (getChildCount() > 0) {
            getChildAt(0).setBackgroundDrawable(getResources().getDrawable(leftBackground));

            for (int i = 1; i < getChildCount(); i++) {
                getChildAt(i).setBackgroundDrawable(getResources().getDrawable(middleBackground));
            }
        }
        current = (TextView) getChildAt(0);
    }

    /**
     * Clicks on the child that is already selected are ignored, so the listener is not called for
     * them.
     */
    private class ChildClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (current != v) {
                TextView t = (TextView) v;

                Log.d(TAG, "Clicked " + t.getText());
                setSelected(t);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // The width is split evenly: 300 px over 3 children gives 100 each. Without children
        // there is nothing to split.
        childWidth = getChildCount() == 0 ? 0 : width / getChildCount();
        childHeight = height;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each layout pass attaches a new listener to every child, so children added later can
            // also be selected.
            getChildAt(i).setOnClickListener(new ChildClickListener());

            TextView child = (TextView) getChildAt(i);
            // The selected child gets the pressed image for its position and black text; every
            // other child gets the normal image and white text.
            if (child == current) {
                if (child == getChildAt(0)) {
                    child.setBackgroundDrawable(getResources().getDrawable(leftBackgroundSelected));
                } else if (child == getChildAt(getChildCount() - 1)) {
                    child.setBackgroundDrawable(getResources()
                            .getDrawable(rightBackgroundSelected));
                } else {
                    child.setBackgroundDrawable(getResources().getDrawable(middleBackgroundSelected));
                }
                child.setTextColor(Color.BLACK);
            } else {
                if (child == getChildAt(0)) {
                    child.setBackgroundDrawable(getResources().getDrawable(leftBackground));
                } else if (child == getChildAt(getChildCount() - 1)) {
                    child.setBackgroundDrawable(getResources().getDrawable(rightBackground));
                } else {
                    child.setBackgroundDrawable(getResources().getDrawable(middleBackground));
                }
                child.setTextColor(Color.WHITE);
            }
        }
        // super.onLayout runs after the backgrounds are set, so LinearLayout places the children
        // as usual.
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Does nothing while disabled. Selecting the current child again skips the drawable swap but
     * still notifies the listener; only a direct call can do this, since ChildClickListener
     * filters such clicks out.
     */
    public void setSelected(TextView v) {
        if (enabled) {
            if (v != current) {
                if (v == getChildAt(0)) {
                    v.setBackgroundDrawable(getResources().getDrawable(leftBackgroundSelected));
                } else if (v == getChildAt(getChildCount() - 1)) {
                    v.setBackgroundDrawable(getResources().getDrawable(rightBackgroundSelected));
                } else {
                    v.setBackgroundDrawable(getResources().getDrawable(middleBackgroundSelected));
                }

                v.setTextColor(Color.BLACK);

                // The previous child gets its normal image back by position before current moves
                // to v.
                if (current != null) {
                    if (current == getChildAt(0)) {
                        current.setBackgroundDrawable(getResources().getDrawable(leftBackground));
                    } else if (current == getChildAt(getChildCount() - 1)) {
                        current.setBackgroundDrawable(getResources().getDrawable(rightBackground));
                    } else {
                        current.setBackgroundDrawable(getResources().getDrawable(middleBackground));
                    }

                    current.setTextColor(Color.WHITE);
                }
                current = v;
            }

            if (selectionChangedListener != null) {
                selectionChangedListener.onSelectionChanged(v);
            }
        }
    }

    public TextView getSelected() {
        return current;
    }

    public void setSelectionChangedListener(SelectionChangedListener listener) {
        selectionChangedListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Stores the flag that setSelected checks; disabled children get dark grey text, and
        // enabling again restores black for the current child and white for the rest.
        this.enabled = enabled;
        for (int i = 0; i < getChildCount(); i++) {
            TextView t = (TextView) getChildAt(i);
            t.setEnabled(enabled);
            if (enabled) {
                if (t == current) {
                    t.setTextColor(Color.BLACK);
                } else {
                    t.setTextColor(Color.WHITE);
                }
            } else {
                t.setTextColor(Color.DKGRAY);
            }
        }
    }
}
