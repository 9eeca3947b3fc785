/*
 * Draws a progress bar as two images: a background drawable stretched over the clip bounds, then
 * the left part of the progress bitmap scaled into the left part of that area, in proportion to
 * progress over maxProgress. flash shows the bar and fades it out over the given time, then hides
 * it when the fade ends.
 */
package com.norrinor.eu.virtualtycoon.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.norrinor.eu.virtualtycoon.R;

public class ProgressBar extends android.widget.ProgressBar {

    public final String TAG = getClass().getSimpleName();

    /**
     * Resource ids are kept next to the loaded drawables because onDraw decodes the progress
     * bitmap again from progressResource.
     */
    private int backgroundResource = R.drawable.progressbar_back;
    private int progressResource = R.drawable.progressbar_silver;
    private Drawable backgroundDrawable;
    private Drawable progressDrawable;
    private int maxProgress = 100;
    private int progress = 0;
    private int leftOffset = 0;
    private int rightOffset = 0;
    private Rect fillRect;
    private Rect progressRect;
    private Paint paint;

    public ProgressBar(Context context, AttributeSet attrs){
        super(context, attrs);

        paint = new Paint();

        backgroundDrawable = getResources().getDrawable(backgroundResource);
        progressDrawable = getResources().getDrawable(progressResource);

    }

    @Override
    public void setBackgroundResource(int resId) {
        // Replaces only the drawable that onDraw paints; super is not called, so the view's own
        // background is left as it was.
        backgroundResource = resId;
        backgroundDrawable = getResources().getDrawable(backgroundResource);
    }

    public void setProgressResource(int resId) {
        progressResource = resId;
        progressDrawable = getResources().getDrawable(progressResource);
    }

    public void setProgress(int progress) {
        // Values above maxProgress are capped at maxProgress; negative values are stored as given.
        if(progress <= maxProgress) {
            this.progress = progress;
        } else {
            this.progress = maxProgress;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(canvas != null) {
            // The clip bounds serve as the bar's area, so the bar fills whatever region the canvas
            // allows.
            fillRect = canvas.getClipBounds();
            backgroundDrawable.setBounds(fillRect);
            backgroundDrawable.draw(canvas);


            //setando um tamanho e cortando um pedaço da imagem que seja no tamanho
            Bitmap image = BitmapFactory.decodeResource(getResources()
                    , progressResource);


            // The source width follows the progress fraction: at 40 of 100 on a 200 px image, the
            // first 80 px are used.
            Rect rec = new Rect(fillRect.left,  fillRect.top,
                    (int)(progress / (float)maxProgress * image.getWidth())
                    , image.getHeight());
            // That slice is stretched so its right edge sits at the same fraction of the area
            // width, e.g. 0.4 * 300 = 120.
            Rect dest = new Rect(fillRect.left, fillRect.top,
                    (int) (progress / (float)maxProgress * fillRect.width()), fillRect.bottom);
            canvas.drawBitmap(image, rec, dest, paint);
        }
    }

    public void flash(long millis) {
        setVisibility(VISIBLE);
        // Alpha runs from opaque to transparent over millis, and the listener sets the bar
        // INVISIBLE at the end, so it stays hidden once the animation is cleared.
        Animation visible = new AlphaAnimation(1.0f, 0.0f);
        visible.setDuration(millis);
        visible.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(INVISIBLE);
            }
        });
        this.startAnimation(visible);
    }

}
