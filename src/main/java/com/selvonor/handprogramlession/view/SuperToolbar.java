/*
 * Toolbar that also passes its touch events to a gesture listener supplied by the caller.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 获取toolbar触摸事件
 */

public class SuperToolbar extends Toolbar {

    private GestureDetector gestureDetector;

    public SuperToolbar(Context context) {
        super(context);
    }

    public SuperToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetectorListener(GestureDetector.SimpleOnGestureListener simpleOnGestureListener) {

        // A null listener leaves any earlier detector in place.
        if (simpleOnGestureListener != null) {

            gestureDetector = new GestureDetector(getContext(), simpleOnGestureListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = super.onTouchEvent(event);

        if (gestureDetector != null) {

            gestureDetector.onTouchEvent(event);

            // Once a detector exists, returning true for every event keeps the toolbar receiving
            // the rest of each gesture after the down event.
            handled = true;
        }

        return handled;
    }
}
