/*
 * Draws a rounded-rectangle outline around its text, using a 1 dp stroke, 3 dp padding on every
 * side and a 3 dp corner radius, each converted to pixels by AppUtils.dpToPx.
 */
package com.selvonor.handprogramlession.main.Subject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.selvonor.handprogramlession.util.AppUtils;

public class TagTextView extends AppCompatTextView {
    private int strokeWidth;
    private Paint paint;
    private int padding;
    private int cornerRadius;
    public TagTextView(Context context) {
        super(context);
        init();
    }

    public TagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#e54caf50"));
        paint.setStyle(Paint.Style.STROKE);
        strokeWidth = AppUtils.dpToPx(getContext(), 1);
        paint.setStrokeWidth(strokeWidth);

        padding = AppUtils.dpToPx(getContext(), 3);
        setPadding(padding,padding,padding,padding);
        cornerRadius = AppUtils.dpToPx(getContext(),3);
        // Both the TextView and the View minimums are cleared so the tag is only as large as its
        // text plus padding.
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(0);
        setMinimumHeight(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle is inset by strokeWidth on every side so the centered outline is not
        // clipped; a 60 x 20 view with strokeWidth 2 gets (2, 2, 58, 18).
        RectF rectF = new RectF(strokeWidth,strokeWidth,getWidth()-strokeWidth,getHeight()-strokeWidth);
        canvas.drawRoundRect(rectF,cornerRadius,cornerRadius,paint);
        // The outline is drawn first, so the text paints over it.
        super.onDraw(canvas);
    }
}
