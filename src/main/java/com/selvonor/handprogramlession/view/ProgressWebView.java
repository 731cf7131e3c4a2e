/*
 * WebView with a 5-pixel horizontal progress bar along its top edge, which fills while a page
 * loads and hides at 100 percent. The bar is a child view placed with absolute layout params. It
 * is moved on every scroll so it stays at the visible top. Scroll changes are also passed, with
 * their deltas, to an optional callback.
 */
package com.selvonor.handprogramlession.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * 带进度条的WebView
 */

public class ProgressWebView extends WebView {

    private ProgressBar progressBar;
    private ScrollCallback scrollCallback;

    public ProgressWebView(Context context, AttributeSet set) {
        super(context, set);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Full width, 5 px high, placed at 0,0 inside the web view.
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5, 0, 0));
        addView(progressBar);
        // Setting another WebChromeClient later replaces this one and stops the progress updates.
        setWebChromeClient(new ProgressChromeClient());
    }

    @Override
    protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        LayoutParams lp = (LayoutParams) progressBar.getLayoutParams();
        // Child views scroll with the content, so the bar is moved to the current scroll offset to
        // stay pinned to the top.
        lp.x = newX;
        lp.y = newY;
        progressBar.setLayoutParams(lp);

        super.onScrollChanged(newX, newY, oldX, oldY);

        if (scrollCallback != null) {
            scrollCallback.onScrolled(newX, newY, newX - oldX, newY - oldY);
        }
    }


    public void setOnScrollChangedCallback(ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    public class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {

            // A value of 100 hides the bar; any lower value shows it again for the next load.
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
            super.onProgressChanged(view, progress);
        }
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public interface ScrollCallback {
        void onScrolled(int x, int y, int dx, int dy);
    }

}
