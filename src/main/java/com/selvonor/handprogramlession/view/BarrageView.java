/*
 * Scrolls short texts across the view as bullet comments, one every few seconds. Callers push text
 * onto a stack with addBarrage or addBarrages. A Handler message loop pops one text per tick,
 * builds a TextView for it and animates it from the right edge to past the left edge, removing it
 * when the animation ends. The loop reposts itself until the view is detached. The width and
 * height from onMeasure set both the start position and the two lanes.
 */
package com.selvonor.handprogramlession.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;
import java.util.Stack;

/**
 * 弹幕View
 */

public class BarrageView extends FrameLayout {

    private Random random;
    /**
     * Used as a stack, so the most recently pushed text is shown first.
     */
    public Stack<String> textQueue;
    private int[] colors = {Color.parseColor("#e51c23"),
            Color.parseColor("#e91e63"),
            Color.parseColor("#9c27b0"),
            Color.parseColor("#673ab7"),
            Color.parseColor("#3f51b5"),
            Color.parseColor("#5677fc"),
            Color.parseColor("#ffc107"),
            Color.parseColor("#009688"),
            Color.parseColor("#259b24")};

    /**
     * Built in init with the no-argument Handler constructor, so messages run on the looper of the
     * thread that created the view.
     */
    public BarrageHandler handler;
    private int viewHeight;
    private int viewWidth;
    private final long intervalMillis = 3000;
    /**
     * Time each text takes to cross. With a 3000 ms interval, several texts share the screen at
     * once.
     */
    private final long animationDuration = 15000;

    /**
     * Toggles between 0 and 1 before each text is placed. Lane 0 is the top row; lane 1 starts at
     * half the view height.
     */
    private int lane = 0;//轨道

    public BarrageView(Context context) {
        super(context);
        init();
    }

    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        random = new Random();
        textQueue = new Stack<>();
        handler = new BarrageHandler(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both sizes stay 0 until the first measure, so any text shown before then starts at x 0
        // and y 0.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    private void showBarrage(String content) {
        final TextView textView = new TextView(getContext());
        textView.setTextSize(13);
        textView.setBackgroundResource(R.drawable.barrage_text_background);
        textView.setTextColor(colors[random.nextInt(colors.length)]);
        textView.setText(content);
        textView.setGravity(Gravity.CENTER);
        // Measured text width rounded up, plus 80 px of room for the background. For example, text
        // measuring 120.3 px gives 121 + 80 = 201.
        int textWidth = (int) Math.ceil(textView.getPaint().measureText(content)) + 80;

        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setMaxLines(1);

        addView(textView);
        // The toggle runs before positioning, so the very first text goes to lane 1 and the next
        // one to the top.
        if (lane == 0) {
            lane = 1;
        } else {
            lane = 0;
        }

        textView.setY(lane == 0 ? 0 : viewHeight / 2);


        // Runs from x = viewWidth, just off the right edge, to x = -textWidth, just past the left,
        // so longer texts move faster.
        ObjectAnimator animator = ObjectAnimator.ofFloat(textView, "translationX", viewWidth, -textWidth);
        animator.setDuration(animationDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(textView);
            }
        });
        animator.start();
    }

    public void addBarrage(String text) {
        if (!TextUtils.isEmpty(text)) {
            textQueue.push(AppUtils.replaceWhitespace(text));
        }
        // Starts the loop even when the text was empty, unless it is already running. handleMessage
        // then keeps posting it again every interval.
        if (!handler.hasMessages(BarrageHandler.SHOW_TEXT))
            handler.sendEmptyMessage(BarrageHandler.SHOW_TEXT);
    }

    /**
     * Pushes each non-empty item in list order, so the last item is popped first. A null or empty
     * list returns without starting the loop.
     */
    public void addBarrages(List<String> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            String text = list.get(i);
            if (!TextUtils.isEmpty(text)) {
                textQueue.push(AppUtils.replaceWhitespace(text));
            }
        }
        if (!handler.hasMessages(BarrageHandler.SHOW_TEXT))
            handler.sendEmptyMessage(BarrageHandler.SHOW_TEXT);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            // Dropping pending ticks ends the reposting loop. Texts stay on the stack.
            handler.removeMessages(BarrageHandler.SHOW_TEXT);
        }
    }

    private class BarrageHandler extends Handler {
        WeakReference<BarrageView> viewRef;
        public static final int SHOW_TEXT = 0x1101;

        public BarrageHandler(BarrageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the view has been collected, no new tick is posted and the loop stops.
            BarrageView view = viewRef.get();

            if (view != null) {
                Stack<String> textQueue = view.textQueue;
                int queueSize = textQueue.size();
                switch (msg.what) {
                    case SHOW_TEXT:
                        if (queueSize > 0) {
                            view.showBarrage(textQueue.pop());
                        }
                        // Reposted whether or not a text was shown, so an empty stack keeps being
                        // polled every interval.
                        view.handler.sendEmptyMessageDelayed(SHOW_TEXT, intervalMillis);
                        break;
                }
            }
        }
    }
}
