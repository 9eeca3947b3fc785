/*
 * Renders a time chart of markup and sales series into an offscreen bitmap and copies that bitmap
 * onto the view. Callers set the date range, the four point lists (each sorted by x when assigned)
 * and which series to display. onMeasure then sizes the bitmap, and onDraw either reuses it or
 * rebuilds it: initializeGrid draws date columns, value rows and the chosen series through
 * drawGraph, then drawLegend adds the key. The redraw and doneDraw flags decide whether a rebuild
 * happens, and one shared Paint carries color, stroke and text size from one drawing step to the
 * next.
 */
package com.norrinor.eu.virtualtycoon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.math.Spline;
import com.norrinor.eu.virtualtycoon.utils.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class ChartImageView extends ImageView {
    public final String TAG = getClass().getSimpleName();
    /**
     * Measured view size in pixels, set in onMeasure and used by every layout calculation.
     */
    private int width, height;
    private Paint paint;
    private Matrix identityMatrix;
    /**
     * View canvas from the last rebuilding onDraw; the helpers draw to myCanvas instead.
     */
    private Canvas canvas;
    /**
     * Set by onMeasure and cleared after each rebuild; onDraw rebuilds while it is true.
     */
    private boolean redraw = false;
    /**
     * Offscreen ARGB_8888 image the chart is drawn into; replaced on every measure pass.
     */
    private Bitmap canvasBitmap = null;
    private Canvas myCanvas = null;
    private Calendar startDate = Calendar.getInstance();
    private Calendar endDate = Calendar.getInstance();
    /**
     * Parses the strings passed to setStartDate and setEndDate.
     */
    private SimpleDateFormat fullDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Date and time-of-day labels printed under each vertical grid line.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
    /**
     * Each element is one point with x at index 0 and y at index 1.
     */
    private ArrayList<float[]> markupValuesList = null;
    private ArrayList<float[]> markupTrendValuesList = null;
    private ArrayList<float[]> salesValuesList = null;
    private ArrayList<float[]> salesTrendValuesList = null;
    private boolean drawMarkupValues = false;
    private boolean drawMarkupTrendValues = false;
    private boolean drawSalesValues = false;
    private boolean drawSalesTrendValues = false;
    /**
     * Set to true after the first rebuild and never cleared, which lets onDraw reuse the bitmap.
     */
    private boolean doneDraw = false;
    /*
     * Default values for graph, can be changed
     */
    private int timeDetail = 6;
    /**
     * markupDetail divides the markup range into label steps; salesDetail sets the number of row
     * gaps and the sales label steps.
     */
    private int markupDetail = 5;
    private int salesDetail = 4;
    /**
     * Pixel margins around the plot area, so the plot spans width-128 by height-48.
     */
    private final int leftMargin = 64;
    private final int topMargin = 24;
    private final int rightMargin = 64;
    private final int bottomMargin = 24;
    /**
     * Views narrower than this skip the legend and get thinner series lines; the grid text check
     * compares the height against it.
     */
    private static final int MIN_WIDTH = 480;
    /**
     * Stored for callers only; no drawing step reads it.
     */
    private int tier = 0;

    /**
     * Expects yyyy-MM-dd HH:mm:ss; on a parse failure the stack trace is printed and the previous
     * start date is kept.
     */
    public void setStartDate(String startDate) {
        try
        {
            this.startDate.setTime(fullDf.parse(startDate));
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same format and failure handling as setStartDate.
     */
    public void setEndDate(String endDate) {
        try
        {
            this.endDate.setTime(fullDf.parse(endDate));
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * True once onDraw has built the bitmap at least once.
     */
    public boolean isDoneDrawing() {
        return doneDraw;
    }

    /**
     * Offscreen canvas backing getBitmap; null until the first onMeasure.
     */
    public Canvas getMyCanvas()
    {
        return myCanvas;
    }

    public Bitmap getBitmap()
    {
        return canvasBitmap;
    }

    /**
     * Number of time columns; it must not be zero, because initializeGrid divides both the time
     * span and the plot width by it.
     */
    public void setTimeDetail(int timeDetail)
    {
        this.timeDetail = timeDetail;
    }

    public int getTimeDetail()
    {
        return timeDetail;
    }

    public ChartImageView(Context ctx)
    {
        super(ctx);
    }

    public ChartImageView(Context ctx, AttributeSet attributeSet)
    {
        super(ctx, attributeSet);
    }

    public ChartImageView(Context ctx, AttributeSet attributeSet, int defStyle)
    {
        super(ctx, attributeSet, defStyle);
    }

    public void setTier(int tier)
    {
        this.tier = tier;
    }

    public int getTier()
    {
        return tier;
    }

    public ArrayList<float[]> getMarkupValuesList() {
        return markupValuesList;
    }

    /**
     * Sort to get biggest x on last element
     */
    public void setMarkupValuesList(ArrayList<float[]> markupValuesList) {
        // The list is sorted in place, so the caller's own list is reordered too; it must not be
        // null, since Collections.sort would throw.
        this.markupValuesList = markupValuesList;
        // getLowestX and getHighestX rely on this order to read the x range from the two ends.
        Collections.sort(this.markupValuesList, new CompareX());
    }

    public ArrayList<float[]> getMarkupTrendValuesList() {
        return markupTrendValuesList;
    }

    /**
     * Sort to get biggest x on last element
     */
    public void setMarkupTrendValuesList(ArrayList<float[]> markupTrendValuesList) {
        this.markupTrendValuesList = markupTrendValuesList;
        Collections.sort(this.markupTrendValuesList, new CompareX());
    }

    public ArrayList<float[]> getSalesValuesList() {
        return salesValuesList;
    }

    /**
     * Sort to get biggest x on last element
     */
    public void setSalesValuesList(ArrayList<float[]> salesValuesList) {
        this.salesValuesList = salesValuesList;
        Collections.sort(this.salesValuesList, new CompareX());
    }

    public ArrayList<float[]> getSalesTrendValuesList() {
        return salesTrendValuesList;
    }

    /**
     * Sort to get biggest x on last element
     */
    public void setSalesTrendValuesList(ArrayList<float[]> salesTrendValuesList) {
        this.salesTrendValuesList = salesTrendValuesList;
        Collections.sort(this.salesTrendValuesList, new CompareX());
    }

    /**
     * Nulling the lists is what lets onDraw skip drawing once all four are cleared; the display
     * flags keep their values.
     */
    public void clearMarkupData() {
        markupValuesList = null;
    }

    public void clearMarkupTrendData() {
        markupTrendValuesList = null;
    }

    public void clearSalesData() {
        salesValuesList = null;
    }

    public void clearSalesTrendData() {
        salesTrendValuesList = null;
    }

    /**
     * Read only while the bitmap is rebuilt, so once it exists a change appears after
     * setRedraw(true) or a new measure pass.
     */
    public void displayMarkup(boolean display) {
        this.drawMarkupValues = display;
    }

    public void displayMarkupTrend(boolean display) {
        this.drawMarkupTrendValues = display;
    }

    public void displaySales(boolean display) {
        this.drawSalesValues = display;
    }

    public void displaySalesTrend(boolean display) {
        this.drawSalesTrendValues = display;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    /** Called to determine the size requirements for this view and all of its children. */
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        Log.d(TAG, width + "x" + height);
        // Each measure pass replaces the paint, matrix and bitmap with fresh ones sized to the
        // measured dimensions.
        paint = new Paint();
        identityMatrix = new Matrix();
        // A measured width or height of zero makes Bitmap.createBitmap throw
        // IllegalArgumentException.
        canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        myCanvas = new Canvas(canvasBitmap);
        // The new bitmap is empty, so the next onDraw paints it again.
        setRedraw(true);
        // Base paint settings; later steps change color, stroke and text size on this same Paint.
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(11);
        paint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas)
    /** The actual drawing of the view, called after onMeasure */
    {
        Log.d(TAG, "Graph onDraw");
        super.onDraw(canvas);

        // With all four lists null, only what super.onDraw drew is shown.
        if (markupValuesList == null && markupTrendValuesList == null && salesValuesList == null && salesTrendValuesList == null) // Have nothing to draw with
        {
            Log.d(TAG, "Have no values to draw.");
        }
        else if (canvasBitmap != null && doneDraw && !doRedraw()) // Already drawn and no redraw requested
        {
            Log.d(TAG, "Using old bitmap");
            canvas.drawBitmap(canvasBitmap, identityMatrix, null);
        }
        else // Redraw
        {
            Log.d(TAG, "Drawing new bitmap");
            // Kept in a field, while the drawing helpers below write to myCanvas.
            this.canvas = canvas;
            // Both canvases get a black background, and eraseColor clears the bitmap's pixels
            // before the grid is painted.
            myCanvas.drawColor(Color.BLACK);
            canvas.drawColor(Color.BLACK);
            canvasBitmap.eraseColor(Color.BLACK);

            // The grid and series come first so the legend box is painted over them.
            initializeGrid();
            drawLegend();
            // Copies the finished bitmap onto the view at its top-left corner.
            canvas.drawBitmap(canvasBitmap, identityMatrix, null);
            doneDraw = true;

            // Reset redraw flag
            setRedraw(false);
        }
    }

    /**
     * Diagram graphics helper methods:
     */
    private void initializeGrid()
    /**
     * Sets datelines and start values
     */
    {
        Log.w(TAG, "init grid");
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(11);
        // Formats the markup percentages with '.' as separator, whatever the device locale.
        DecimalFormat nf = new DecimalFormat("#0.0");
        DecimalFormatSymbols dfs = nf.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        nf.setDecimalFormatSymbols(dfs);
        Calendar date = Calendar.getInstance();

        date.setTimeInMillis(startDate.getTimeInMillis());
        long time = startDate.getTimeInMillis();
        // Each column moves the label time on by one timeDetail-th of the span; e.g. 6 columns
        // over 12 hours step by 2 hours.
        long timeDelta = (endDate.getTimeInMillis() - startDate.getTimeInMillis()) / timeDetail;

        // Saved so that the smaller size set below applies only to the date labels.
        float textSize = paint.getTextSize();

        // Text shrinks to 6 when the view is under 480 pixels tall.
        if (height < MIN_WIDTH)
        {
            paint.setTextSize(6);
        }

        // Draw vertical lines
        for (float i = leftMargin; i <= (width - rightMargin); i += ((width - leftMargin - rightMargin) / timeDetail))
        {
            // The step is the integer plot width divided by timeDetail: width 800 gives 672/6=112,
            // so lines fall at x=64, 176, ..., 736, and seven label pairs run from the start date
            // up to the end date.
            myCanvas.drawLine(i, topMargin, i, height, paint);
            // Labels are white and lines dark gray; the date sits on the bottom edge and the time
            // one text height above it.
            paint.setColor(Color.WHITE);
            myCanvas.drawText(df.format(date.getTime()), (3 + i), height, paint);
            myCanvas.drawText(dfTime.format(date.getTime()), (3 + i), (height - paint.getTextSize() - 2), paint);
            paint.setColor(Color.DKGRAY);

            time += timeDelta;
            date.setTimeInMillis(time);
        }

        paint.setTextSize(textSize);

        // Sales labels start at the highest sale and step down by a salesDetail-th of the range:
        // high 500 and low 100 give labels 500, 400, 300, 200, 100. Both label scales read the
        // sales and markup lists, so those two need to be set whenever the grid is drawn.
        float leftY = getHighestSaleY();
        float delta = (getHighestSaleY() - getLowestSaleY()) / salesDetail;

        // Markup labels step down by a markupDetail-th of the markup range and print as
        // percentages, e.g. 0.253 becomes "25.3 %".
        float rightY = getHighestMarkupY();
        float marginDelta = (getHighestMarkupY() - getLowestMarkupY()) / markupDetail;

        // Draw sales axis & markup axis
        for (float i = topMargin; i <= (height - bottomMargin); i += ((height - topMargin - bottomMargin) / salesDetail))
        {
            // Row spacing is the integer plot height over salesDetail: height 400 gives 352/4=88,
            // so rows fall at y=24, 112, 200, 288, 376.
            myCanvas.drawLine(0, i, width, i, paint);
            paint.setColor(Color.WHITE);
            // Sales values go right of the plot, just above each row, and markup percentages go at
            // the left edge, just below it.
            myCanvas.drawText(salesParser(leftY), (width - rightMargin + 4), (i - paint.getTextSize() + 4), paint);
            myCanvas.drawText((nf.format(rightY * 100) + " %"), 8, (paint.getTextSize() + i + 4), paint);
            paint.setColor(Color.DKGRAY);

            leftY -= delta;
            rightY -= marginDelta;
        }

        // Draw outer axis' borders
        paint.setColor(Color.WHITE);
        // The 2-pixel stroke lasts until drawGraph resets it, and the round cap carries over into
        // the series lines.
        paint.setStrokeWidth(2);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The left axis runs at x=64 and the bottom axis at height-24.
        myCanvas.drawLine(leftMargin, topMargin, leftMargin, height, paint);
        myCanvas.drawLine(0, (height - bottomMargin), (width - rightMargin), (height - bottomMargin), paint);

        // Series are painted in this order, so later ones cover earlier ones where they cross.
        if (drawMarkupValues)
        {
            drawMarkupValues();
        }
        if (drawMarkupTrendValues)
        {
            drawMarkupTrendValues();
        }
        if (drawSalesValues)
        {
            drawSalesValues();
        }
        if (drawSalesTrendValues)
        {
            drawSalesTrendValues();
        }
    }

    public void drawLegend()
    /**
     * Checks if device is classified as small, if not, draws the Graph Legend
     */
    {
        if (width < MIN_WIDTH)
        {
            Log.d(TAG, "To small screen, skipping legend.");
        }
        else
        {
            paint.setColor(Color.BLACK);
            paint.setAlpha(180);
            // A translucent black box (alpha 180), 130 by 60 pixels and ending 20 pixels left of
            // the right margin, outlined in light gray below.
            myCanvas.drawRect((width - rightMargin - 150), (topMargin + 20), (width - rightMargin - 20), (topMargin + 80), paint);
            paint.setAlpha(255);
            paint.setColor(Color.LTGRAY);
            myCanvas.drawLine((width - rightMargin - 150), (topMargin + 20), (width - rightMargin - 20), (topMargin + 20), paint);
            myCanvas.drawLine((width - rightMargin - 20), (topMargin + 20), (width - rightMargin - 20), (topMargin + 80), paint);
            myCanvas.drawLine((width - rightMargin - 20), (topMargin + 80), (width - rightMargin - 150), (topMargin + 80), paint);
            myCanvas.drawLine((width - rightMargin - 150), (topMargin + 80), (width - rightMargin - 150), (topMargin + 20),
                    paint);
            // Text size 16 and stroke 2 remain on the shared paint after the legend.
            paint.setTextSize(16);
            paint.setStrokeWidth(2);
            paint.setColor(getResources().getColor(R.color.lightGreen));
            myCanvas.drawLine((width - rightMargin - 150 + 10), (topMargin + 20 + 20), (width - rightMargin - 150 + 40),
                    (topMargin + 20 + 20), paint);
            paint.setColor(Color.WHITE);
            myCanvas.drawText("Markup", (width - rightMargin - 150 + 45), (topMargin + 20 + 25), paint);

            paint.setColor(getResources().getColor(R.color.red));
            myCanvas.drawLine((width - rightMargin - 150 + 10), (topMargin + 20 + 40), (width - rightMargin - 150 + 40),
                    (topMargin + 20 + 40), paint);
            paint.setColor(Color.WHITE);
            myCanvas.drawText("Sales", (width - rightMargin - 150 + 45), (topMargin + 20 + 45), paint);
        }
    }

    /**
     * Each of these four wrappers passes its list with a fixed color, no dash effect and smoothing
     * on.
     */
    private void drawMarkupValues()
    {
        drawGraph(getMarkupValuesList(), R.color.lightGreen, null, true);
    }

    private void drawMarkupTrendValues()
    {
        drawGraph(getMarkupTrendValuesList(), R.color.gd_action_bar_divider_tint, null, true);
    }

    private void drawSalesValues()
    {
        drawGraph(getSalesValuesList(), R.color.red, null, true);
    }

    private void drawSalesTrendValues()
    {
        drawGraph(getSalesTrendValuesList(), R.color.darkGreen, null, true);
    }

    private void drawGraph(ArrayList<float[]> points, int color, DashPathEffect effect, boolean smooth)
    /**
     * Draws the points as a line graph, smoothed with cubic splines if requested
     */
    {
        // The color argument is a resource id resolved here, so callers pass R.color values, not
        // ARGB ints.
        paint.setColor(getResources().getColor(color));

        if (width < MIN_WIDTH)
        {
            paint.setStrokeWidth(1);
        }
        else
        {
            paint.setStrokeWidth(2);
        }
        if (effect != null)
        {
            // A path effect set here stays on the shared paint for later drawing.
            paint.setPathEffect(effect);
        }

        // Color and stroke are applied before this check, so an empty list still changes the
        // paint.
        if (points == null || points.size() == 0)
        {
            Log.e(TAG, "Can't draw graph with zero points.");
            return;
        }

        // lowestX is the first x and highestX the last, so the data minimum maps to the lower-left
        // corner.
        float lowestY = getLowestY(points);
        float highestY = getHighestY(points);
        float lowestX = getLowestX(points);
        float highestX = getHighestX(points);
        // Scale from data to pixels: width 800 with x from 0 to 100 gives 672/100=6.72 pixels per
        // unit, so x=50 lands at 64+336=400.
        float resX = (width - leftMargin - rightMargin) / (highestX - lowestX);
        // Likewise, height 400 with y from 10 to 54 gives 352/44=8, and y=32 lands at
        // 400-24-176=200, because screen y grows downward.
        float resY = (height - topMargin - bottomMargin) / (highestY - lowestY);
        Log.d(TAG, "Biggest y=" + highestY + ", smallest y=" + lowestY);

        /*
         * Calculate linecount
         */
        ArrayList<Spline> splines = null; // The cubic splines
        int accuracy = 1; // accuracy*splinecount = total no. of lines
        float[] lines;
        if (smooth)
        {
            // Interval i, between points i and i+1, is evaluated with splines.get(i) below.
            splines = Spline.getSplines(points);

            if (splines == null || splines.size() == 0)
            {
                lines = new float[points.size() * 4];
            }
            else
            {
                // About 1000 segments are shared among all splines: 4 splines get 250 each, in a
                // 4000-float array; above 1000 splines the integer quotient is 0, and one segment
                // each is used.
                int extraLines = 1000 / splines.size();
                accuracy = extraLines > 0 ? extraLines : 1;
                lines = new float[splines.size() * 4 * accuracy];
            }
        }
        else
        {
            lines = new float[points.size() * 4];
        }
        /*
         * Make lines
         */
        float[] lineEnd = points.get(0);
        float[] lineStart;
        float x1, x2, y1, y2, dOne, dTwo;
        // linecnt advances four floats per segment (start x, start y, end x, end y), the layout
        // Canvas.drawLines expects.
        int linecnt = 0;
        long currTime = System.currentTimeMillis();
        for (int i = 0; i < points.size() - 1; i++)
        {
            lineStart = lineEnd;
            lineEnd = points.get(i + 1);
            if (smooth)
            {
                for (int y = 0; y < accuracy; y++)
                {
                    // Each interval is cut into accuracy equal x steps, and both ends are
                    // evaluated on that interval's spline; e.g. x from 10 to 20 with accuracy 250
                    // steps by 0.04.
                    dOne = ((lineEnd[0] - lineStart[0]) / accuracy);
                    x1 = lineStart[0] + (dOne * y);
                    y1 = splines.get(i).calc(x1);
                    dTwo = ((lineEnd[0] - lineStart[0]) / accuracy);
                    x2 = lineStart[0] + (dTwo * (y + 1));

                    y2 = splines.get(i).calc(x2);

                    // adjust to graph
                    x1 = leftMargin + ((x1 - lowestX) * resX);
                    y1 = height - bottomMargin - ((y1 - lowestY) * resY);
                    x2 = leftMargin + ((x2 - lowestX) * resX);
                    y2 = height - bottomMargin - ((y2 - lowestY) * resY);

                    lines[linecnt] = x1;
                    lines[linecnt + 1] = y1;

                    lines[linecnt + 2] = x2;
                    lines[linecnt + 3] = y2;
                    linecnt += 4;
                }
            }
            else
            {
                // Without smoothing, the raw points are joined directly.
                x1 = lineStart[0];
                y1 = lineStart[1];
                x2 = lineEnd[0];
                y2 = lineEnd[1];

                // adjust to graph
                x1 = leftMargin + ((x1 - lowestX) * resX);
                y1 = height - bottomMargin - ((y1 - lowestY) * resY);
                x2 = leftMargin + ((x2 - lowestX) * resX);
                y2 = height - bottomMargin - ((y2 - lowestY) * resY);

                lines[linecnt] = x1;
                lines[linecnt + 1] = y1;

                lines[linecnt + 2] = x2;
                lines[linecnt + 3] = y2;
                linecnt += 4;
            }
        }
        Log.d(TAG, "Calculate " + (lines.length / 4) + " points took " + (System.currentTimeMillis() - currTime) + "ms");

        // All segments are drawn in one call onto the offscreen canvas.
        myCanvas.drawLines(lines, paint);
    }

    private String salesParser(float currencyValue)
    /**
     * Method that parses the incoming value to a format ready for printing
     * param currencyValue The value that is to be parsed
     * returns the returns a formatted String of the incoming value (785.0 returns 785.0 PED, 24375.7
     * return 24.4K PED)
     */
    {
        String parsedString;
        // Values above 1000 are shown in thousands, e.g. 1500 becomes "1.5K PED", while exactly
        // 1000 stays "1000.0 PED".
        if (currencyValue > 1000)
        {
            // The separator is forced to '.' so labels look the same in every locale.
            DecimalFormat nf = new DecimalFormat("#0.0");
            DecimalFormatSymbols dfs = nf.getDecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            nf.setDecimalFormatSymbols(dfs);
            float thousands = currencyValue / 1000;

            parsedString = nf.format(thousands) + "K PED"; // return
        }
        else
        {
            DecimalFormat nf = new DecimalFormat("#0.0");
            DecimalFormatSymbols dfs = nf.getDecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            nf.setDecimalFormatSymbols(dfs);
            parsedString = nf.format(currencyValue) + " PED"; // return
        }

        return parsedString;
    }

    /**
     * X accessors take the last x of the sorted list.
     */
    private float getHighestMarkupX()
    {
        return getHighestX(getMarkupValuesList());
    }

    /**
     * Y accessors scan the whole list for its extreme y.
     */
    private float getHighestMarkupY()
    {
        return getHighestY(getMarkupValuesList());
    }

    private float getLowestMarkupY()
    {
        return getLowestY(getMarkupValuesList());
    }

    private float getHighestMarkupTrendX()
    {
        return getHighestX(getMarkupTrendValuesList());
    }

    private float getHighestMarkupTrendY()
    {
        return getHighestY(getMarkupTrendValuesList());
    }

    private float getHighestSaleX()
    {
        return getHighestX(getSalesValuesList());
    }

    private float getLowestSaleY()
    {
        return getLowestY(getSalesValuesList());
    }

    private float getHighestSaleY()
    {
        return getHighestY(getSalesValuesList());
    }

    private float getHighestSalesTrendX()
    {
        return getHighestX(getSalesTrendValuesList());
    }

    private float getHighestSalesTrendY()
    {
        return getHighestY(getSalesTrendValuesList());
    }

    /**
     * Helper Methods:
     */
    private float getHighestY(ArrayList<float[]> points)
    {
        // An empty list returns -Float.MAX_VALUE. getLowestY returns Float.MAX_VALUE for an empty
        // list.
        float highestY = -Float.MAX_VALUE;
        for (int i = 0; i < points.size(); i++)
        {
            if (highestY < points.get(i)[1])
            {
                highestY = points.get(i)[1];
            }
        }
        return highestY;
    }

    private float getLowestY(ArrayList<float[]> points)
    {
        // Linear scan over index 1 of each point, starting above any finite y so that the first
        // point sets the minimum.
        float lowestY = Float.MAX_VALUE;
        for (int i = 0; i < points.size(); i++)
        {
            if (lowestY > points.get(i)[1])
            {
                lowestY = points.get(i)[1];
            }
        }
        return lowestY;
    }

    private float getLowestX(ArrayList<float[]> points)
    {
        // The setter sorts the list ascending by x, so the first element holds the smallest x; an
        // empty list gives 0.
        return points.size() > 0 ? points.get(0)[0] : 0;
    }

    private float getHighestX(ArrayList<float[]> points)
    {
        // Relies on the same sorting: the last element holds the largest x.
        return points.size() > 0 ? points.get(points.size() - 1)[0] : 0;
    }

    /**
     * Compare X on float[2] values.
     */
    private class CompareX implements Comparator<float[]>
    {
        @Override
        public int compare(float[] lhs, float[] rhs)
        {
            // Orders by index 0 only; equal x compares as 0, and since Collections.sort is stable,
            // such points keep their given order.
            float xlhs = lhs[0];
            float xrhs = rhs[0];
            if (xlhs < xrhs)
                return -1;

            return xlhs != xrhs ? 1 : 0;
        }
    }

    /**
     * Read by onDraw to force a rebuild even when a bitmap already exists.
     */
    public boolean doRedraw()
    {
        return this.redraw;
    }

    public void setRedraw(boolean b)
    {
        this.redraw = b;
    }
}
