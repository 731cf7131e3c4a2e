/*
 * Text field with no background drawable and equal padding on every side.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.selvonor.handprogramlession.R;

/**
 * 通用输入框
 */

public class CommonEditText extends AppCompatEditText {

    public CommonEditText(Context context) {
        super(context);
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this two-argument constructor, used when inflating from XML, applies these styles.
        applyStyles();
    }

    private void applyStyles() {
        setBackgroundDrawable(null);
        int padding = getResources().getDimensionPixelOffset(R.dimen.common_edit_text_padding);
        setPadding(padding, padding, padding, padding);
    }

}
