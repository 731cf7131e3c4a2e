/*
 * Vertical bar that fills a percentage of its height, from the bottom or from the top, and marks
 * chosen positions along it with small circles. Progress runs from 0 to 100. The markers are
 * fractions of the height, kept in a map. Setting progress or markers redraws the bar; changing
 * the fill direction waits for the next draw.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selvonor.handprogramlession.R;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * 自定义的纵向的进度条而且可以标记进度值
 */

public class VerticalProgressBar extends View {

    private Paint paint;
    private int width;
    private int height;
    private float progress;
    private boolean topToBottom;
    private int bgColor;
    private int progressWidth;
    /**
     * Values are fractions of the height from 0 to 1; the keys are not used when drawing.
     */
    private HashMap<Integer, Double> circleValues;
    private int circleRadius;

    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalProgressBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        paint = new Paint();
        circleValues = new HashMap<>();
        progressWidth = getResources().getDimensionPixelOffset(R.dimen.article_read_percent_progress_width);
        circleRadius = getResources().getDimensionPixelOffset(R.dimen.article_read_percent_progress_circle_radius_width);
        setBackgroundResource(R.color.color_white);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // One less than the measured size, so the border lines at x = width and y = height fall on
        // the last pixel inside the view.
        width = getMeasuredWidth() - 1;
        height = getMeasuredHeight() - 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setARGB(0x33, 0x4C, 0xB0, 0x50);

        if (topToBottom) {
            canvas.drawRect(0, 0, width, progress / 100f * height, paint);
        } else {
            // Bottom-up fill. With measured height 200, height is 199, and progress 25 fills from
            // 149.25 down to 199.
            canvas.drawRect(0, height - progress / 100f * height, width, height, paint);
        }

        //绘制边框
        canvas.drawLine(0, 0, width, 0, paint);
        // Border lines use the fill paint, colour included.
        canvas.drawLine(0, 0, 0, height, paint);
        canvas.drawLine(width, 0, width, height, paint);
        canvas.drawLine(0, height, width, height, paint);

        for (Integer circleKey :
                circleValues.keySet()) {
            // All circles use the same paint, so map order does not matter.
            drawCircle(canvas, circleValues.get(circleKey).floatValue());
        }
        super.onDraw(canvas);
    }

    public void setCircleValues(TreeMap<Integer, Double> circleValues) {
        // A null or empty map leaves the current markers unchanged and triggers no redraw.
        if (circleValues != null && circleValues.size() != 0) {
            this.circleValues.clear();
            this.circleValues.putAll(circleValues);
            this.invalidate();
        } else {
            return;
        }
    }

    private void drawCircle(Canvas canvas, float percent) {
        // Anti-aliasing stays on for every later draw with this paint, including the fill and
        // border.
        paint.setAntiAlias(true);
        // Centred on the progress stroke width and lifted by one radius, so it sits just above its
        // point. Height 199, value 0.5 and radius 4 give y 95.5.
        canvas.drawCircle(progressWidth / 2f, height * percent - circleRadius, circleRadius, paint);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // postInvalidate lets progress be set from a non-UI thread.
        postInvalidate();
    }

    public float getProgress() {
        return this.progress;
    }

    public void setTop2Bottom(boolean value) {
        // No redraw here; the new direction shows on the next draw.
        topToBottom = value;
    }

    public void setBgColor(int color) {
        this.bgColor = color;
    }
}
