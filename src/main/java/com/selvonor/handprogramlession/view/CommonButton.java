/*
 * Button with the app's shared background, white text and horizontal padding, applied the same way
 * whether it is built in code or from XML.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.selvonor.handprogramlession.R;

/**
 * 通用按钮
 */

public class CommonButton extends AppCompatButton {

    public CommonButton(Context context) {
        super(context);
        applyStyle();
    }

    public CommonButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    private void applyStyle() {
        int paddingWidth = getResources().getDimensionPixelOffset(R.dimen.common_button_padding);
        setPadding(paddingWidth, 0, paddingWidth, 0);
        // Zeroing both the TextView minimums and the View minimums lets the button shrink to its
        // padding and text instead of the theme's default button size.
        setMinWidth(0);
        setMinHeight(0);
        setMinimumWidth(0);
        setMinimumHeight(0);

        setBackgroundResource(R.drawable.common_button_background);
        setTextColor(ContextCompat.getColor(getContext(),R.color.color_white));
    }
}
