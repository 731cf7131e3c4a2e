/*
 * Text view that paints a filled triangle, rotated by 45 degrees, behind its text, forming a
 * diagonal corner tag in the set colour. The canvas is translated and rotated before both the
 * triangle and the normal text drawing, so the text is tilted with the shape.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 套装标签View
 */

public class SubjectSetTagTextView extends AppCompatTextView{

    private Paint paint;
    private Path path;
    private int bgColor;

    public SubjectSetTagTextView(Context context) {
        super(context);
        init();
    }

    public SubjectSetTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgColor = Color.parseColor("#4a90e2");
        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the diagonal minus half the width. For a 100 x 40 view, sqrt(50² + 20²) ≈ 53.85, so
        // length ≈ 3.85.
        float length = (float) Math.sqrt((getMeasuredWidth() / 2.0) * (getMeasuredWidth() / 2.0) +
                (getMeasuredHeight() / 2.0) * (getMeasuredHeight() / 2.0)
        ) - getMeasuredWidth() / 2.0f;

        // Rotation turns about this translated origin. Halving the height uses integer division.
        canvas.translate(-length, getMeasuredHeight() / 2);
        canvas.rotate(-45);
        path.reset();
        path.moveTo(-length, getMeasuredHeight() / 2);
        path.lineTo(getMeasuredWidth() + length, getMeasuredHeight() / 2);
        // The triangle's base spans the full width plus length at each end, and its apex lies
        // below the middle.
        path.lineTo(getMeasuredWidth() / 2, getMeasuredHeight() + length);
        path.close();
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    /**
     * Repaints at once with the new colour.
     */
    public void setBgColor(int color){
        bgColor = color;
        paint.setColor(bgColor);
        invalidate();
    }
}
