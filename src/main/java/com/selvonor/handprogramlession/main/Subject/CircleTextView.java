/*
 * Draws a circle behind a centered TextView's text, with the circle color, fill or outline and the
 * text color chosen by one CircleStyle. setCircleStyle stores the style, applyStyle applies its
 * colors and paint style, and invalidate triggers onDraw. onDraw paints the circle first and then
 * lets the TextView draw the text on top.
 */
package com.selvonor.handprogramlession.main.Subject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.selvonor.handprogramlession.R;

public class CircleTextView extends AppCompatTextView {
    /**
     * Each value selects a text color, a paint color and fill or stroke in applyStyle, and either
     * an inset or a full radius in onDraw.
     */
    public enum CircleStyle {
        //选择模式
        isChooseNormal,
        isChooseSelect,
        isChooseRight,
        isChooseError,
        //判断模式
        isSubjectRight,
        isSubjectError,
        isSubjectUnDo,
        isCount
    }

    /**
     * Default style, applied by init when the view is constructed.
     */
    private CircleStyle circleStyle = CircleStyle.isChooseNormal;
    private Paint paint;
    /**
     * Stroke width in pixels from a dimension resource; outline styles use it both as the paint
     * width and as the amount the radius is reduced.
     */
    private int strokeWidth;

    public CircleTextView(Context context) {
        super(context);
        init();
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        setGravity(Gravity.CENTER);
        strokeWidth = getResources().getDimensionPixelOffset(R.dimen.lession_subject_circle_textview_stroke_width);
        applyStyle();
    }

    /**
     * The one Paint is shared by every style, so each case sets both its color and its style. Only
     * outline cases set the stroke width, because a fill ignores it.
     */
    private void applyStyle() {
        switch (circleStyle) {
            case isChooseNormal:
                setTextColor(Color.parseColor("#393939"));
                paint.setColor(Color.parseColor("#9b9a9b"));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                break;
            case isChooseSelect:
                setTextColor(Color.parseColor("#ffffff"));
                paint.setColor(Color.parseColor("#5677fc"));
                paint.setStyle(Paint.Style.FILL);

                break;
            case isChooseRight:
                // These two styles replace the text with a mark, and switching to another style
                // does not bring the old text back, so callers must set the text again.
                setText("√");
                setTextColor(Color.parseColor("#ffffff"));
                paint.setColor(Color.parseColor("#5cb660"));
                paint.setStyle(Paint.Style.FILL);
                break;
            case isChooseError:
                setText("X");
                setTextColor(Color.parseColor("#ffffff"));
                paint.setColor(Color.parseColor("#f34235"));
                paint.setStyle(Paint.Style.FILL);
                break;
            case isSubjectRight:
                setTextColor(Color.parseColor("#5cb660"));
                paint.setColor(Color.parseColor("#5cb660"));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                break;
            case isSubjectError:
                setTextColor(Color.parseColor("#f34235"));
                paint.setColor(Color.parseColor("#f34235"));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                break;
            case isSubjectUnDo:
                setTextColor(Color.parseColor("#9b9a9b"));
                paint.setColor(Color.parseColor("#9b9a9b"));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                break;
            case isCount:
                setTextColor(Color.parseColor("#ffffff"));
                paint.setColor(Color.parseColor("#fa4945"));
                paint.setStyle(Paint.Style.FILL);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (circleStyle) {
            case isChooseNormal:
            case isSubjectRight:
            case isSubjectError:
            case isSubjectUnDo:
                // Outline circles shrink by strokeWidth so the stroke, which is centered on the
                // path, stays inside the view. A 40 x 30 view with strokeWidth 4 draws at (20, 15)
                // with radius 15 - 4 = 11, so the outer edge is at 13.
                canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, Math.min(getWidth(), getHeight()) / 2.0f - (float) strokeWidth, paint);
                break;
            case isChooseSelect:
            case isChooseRight:
            case isChooseError:
            case isCount:
                // Filled circles use half the shorter side; the same 40 x 30 view gets radius 15.
                canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, Math.min(getWidth(), getHeight()) / 2.0f, paint);
                break;
            default:
                break;
        }
        // Called after the circle so the text is painted over it.
        super.onDraw(canvas);
    }

    /**
     * Reapplies colors and requests a redraw, so a style change shows on the next frame.
     */
    public void setCircleStyle(CircleStyle style) {
        circleStyle = style;
        applyStyle();
        invalidate();
    }
}
