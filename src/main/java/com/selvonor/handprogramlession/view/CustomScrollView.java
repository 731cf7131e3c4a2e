/*
 * ScrollView that reports each scroll change to one listener, as the new vertical offset and the
 * change from the previous offset.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * 自定义ScrollView
 */

public class CustomScrollView extends ScrollView {

    private int touchSlop;

    public CustomScrollView(Context context) {
        super(context);
        init();
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // Distance in pixels that the platform treats as a drag, scaled for screen density.
        touchSlop = configuration.getScaledTouchSlop();

    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null) {
            // dy is the new scrollY minus the old one, so it is positive when scrolling toward the
            // bottom. Moving from 250 to 300 gives dy 50.
            scrollListener.onScrollChanged2(y, y - oldY);
        }
    }

    private OnScrollChangedListener scrollListener;

    /**
     * Replaces any earlier listener; passing null turns reporting off.
     */
    public void setOnScrollChangeListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    public interface OnScrollChangedListener {
        void onScrollChanged2(int y, int dy);
    }

}
