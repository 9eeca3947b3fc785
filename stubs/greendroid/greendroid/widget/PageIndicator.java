/*
 * Stand-in for GreenDroid's PageIndicator (no registry serves GreenDroid): draws dotCount dots of
 * the given drawable in a row, the active one in the selected state.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {

    private static final int[] SELECTED = { android.R.attr.state_selected };
    private static final int[] NORMAL = {};

    private int dotCount = 0;
    private int activeDot = 0;
    private int dotType = 0;
    private Drawable dotDrawable;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        requestLayout();
        invalidate();
    }

    public void setDotDrawable(Drawable dotDrawable) {
        this.dotDrawable = dotDrawable;
        requestLayout();
        invalidate();
    }

    /**
     * Only the single type is drawn: every dot, the active one selected.
     */
    public void setDotType(int dotType) {
        this.dotType = dotType;
    }

    public void setActiveDot(int activeDot) {
        this.activeDot = activeDot;
        invalidate();
    }

    public int getActiveDot() {
        return activeDot;
    }

    private int dotSize() {
        return dotDrawable == null ? 0 : Math.max(dotDrawable.getIntrinsicWidth(), 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = dotSize();
        int width = dotCount * size * 2;
        int height = dotDrawable == null ? 0 : Math.max(dotDrawable.getIntrinsicHeight(), 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dotDrawable == null) {
            return;
        }
        int size = dotSize();
        int height = Math.max(dotDrawable.getIntrinsicHeight(), 1);
        int left = (getWidth() - dotCount * size * 2 + size) / 2;
        int top = (getHeight() - height) / 2;
        for (int i = 0; i < dotCount; i++) {
            dotDrawable.setState(i == activeDot ? SELECTED : NORMAL);
            dotDrawable.setBounds(left, top, left + size, top + height);
            dotDrawable.draw(canvas);
            left += size * 2;
        }
    }
}
