/*
 * Code editor field that paints a line number for each text line in a left gutter, with a vertical
 * divider to its right. The gutter width comes from a dimension resource and is reserved through
 * left padding. onDraw paints the numbers and divider before the normal text drawing.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.selvonor.handprogramlession.R;

/**
 * 带行号的输入框
 */

public class EdittextWithLines extends AppCompatEditText {
    private Paint linePaint;
    private Paint numberPaint;
    private int padding;
    private int numberWidth;
    private int textSize;

    public EdittextWithLines(Context context) {
        super(context);
        init();
    }

    public EdittextWithLines(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        padding = getResources().getDimensionPixelOffset(R.dimen.run_code_eidt_padding);
        numberWidth = getResources().getDimensionPixelOffset(R.dimen.run_code_eidt_number_width);
        textSize = getResources().getDimensionPixelOffset(R.dimen.run_code_eidt_text_size);

        setFocusable(true);

        linePaint = new Paint();
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(2);

        numberPaint = new Paint();
        numberPaint.setColor(Color.GRAY);
        numberPaint.setTextSize(textSize);

        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Left padding is the gutter plus the normal padding, so text never starts inside the
        // number column.
        setPadding(numberWidth + padding, padding, padding, padding);
        setGravity(Gravity.TOP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // getLineCount counts layout lines, so a long line that wraps gets one number per
        // displayed line.
        for (int i = 0; i < getLineCount(); i++) {

            float lineBottom = (i + 1) * getLineHeight();

            float baseline = lineBottom - (getLineHeight() - textSize) / 2f;

            float yAxis = padding + baseline;

            String lineNumber = String.valueOf(i + 1);

            float stringLength = numberPaint.measureText(lineNumber);

            // Centres the number in the gutter, clamped to 0 when the number is wider than the
            // gutter.
            float xAxis = (numberWidth - stringLength) / 2;

            if (xAxis < 0) {
                xAxis = 0;
            }

            canvas.drawText(lineNumber, xAxis, yAxis, numberPaint);
            canvas.save();
        }

        int height = getLineHeight() * getLineCount();
        // The divider runs from y 0 to a full view height past the text, so it still reaches the
        // bottom when the content is scrolled.
        canvas.drawLine(numberWidth, 0, numberWidth, height + getHeight(), linePaint);
        canvas.save();
        canvas.restore();

        // Drawing the gutter first leaves the text painted on top of it.
        super.onDraw(canvas);
    }
}
