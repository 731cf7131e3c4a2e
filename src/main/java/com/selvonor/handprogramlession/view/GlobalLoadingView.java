/*
 * Cover with two states: a spinning indicator while loading, and a refresh icon that retries when
 * tapped. showLoading and showRefresh switch between the two states, and hideLoading hides the
 * whole cover. A registered listener is told when the user taps refresh.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvonor.handprogramlession.R;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * 通用的loading
 */

public class GlobalLoadingView extends FrameLayout {

    private AVLoadingIndicatorView loadingIndicator;

    private ImageView refreshImage;

    public GlobalLoadingView(Context context) {
        super(context);
        init();
    }

    public GlobalLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Clickable, so taps on the cover do not reach the views beneath it.
        setClickable(true);

        loadingIndicator = new AVLoadingIndicatorView(getContext());
        loadingIndicator.setIndicatorColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        int size = getResources().getDimensionPixelOffset(R.dimen.common_loading_size);
        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        addView(loadingIndicator, params);

        refreshImage = new ImageView(getContext());
        refreshImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        refreshImage.setVisibility(View.GONE);
        refreshImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        refreshImage.setImageResource(R.mipmap.ic_common_refresh);
        // Same size and centre as the indicator, so both states occupy the same spot.
        LayoutParams refreshParams = new LayoutParams(size, size);
        refreshParams.gravity = Gravity.CENTER;
        addView(refreshImage, refreshParams);

        refreshImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the tap is ignored and the icon stays up.
                if (listener != null) {
                    // Switches back to the spinner before calling onRefresh, so the listener can
                    // follow with hideLoading or showRefresh once it has a result.
                    showLoading();
                    listener.onRefresh();
                }
            }
        });

        // White background keeps the content behind from showing through.
        setBackgroundResource(R.color.color_white);
    }

    public void showLoading() {
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();
        refreshImage.setVisibility(View.GONE);

        setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        // Hides the whole view. The refresh icon's visibility is left as it was; showLoading
        // resets it next time.
        loadingIndicator.hide();
        setVisibility(View.GONE);
    }

    public void showRefresh() {
        // The indicator is hidden only through hide(); showLoading makes it visible again.
        loadingIndicator.hide();
        refreshImage.setVisibility(View.VISIBLE);

        setVisibility(View.VISIBLE);
    }

    private RefreshListener listener;

    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
