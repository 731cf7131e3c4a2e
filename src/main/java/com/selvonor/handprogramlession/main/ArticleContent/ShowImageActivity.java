/*
 * Full-screen viewer for one image URL taken from the "show_image_url" extra, which
 * ArticleWebActivity sends. It shows a loading overlay, loads the image with Glide without
 * animation, and hides the overlay once the image is ready. A tap anywhere on the content, image
 * or overlay closes it.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.view.GlobalLoadingView;

public class ShowImageActivity extends Activity implements View.OnClickListener{

    private ImageView imageView;
    private GlobalLoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image_layout);
        imageView = (ImageView)findViewById(R.id.show_image_view);
        loadingView = (GlobalLoadingView) findViewById(R.id.show_iamge_loading);
        loadingView.setBackgroundResource(R.color.translucent);
        // The overlay is shown before the intent check, so it is visible from the first frame.
        loadingView.showLoading();
        findViewById(R.id.show_image_content_view).setOnClickListener(this);
        imageView.setOnClickListener(this);
        loadingView.setOnClickListener(this);
        Intent intent = getIntent();
        if(intent == null){
            finish();
            return;
        }
        String url = intent.getStringExtra("show_image_url");
        // A missing or empty URL closes the screen at once.
        if(TextUtils.isEmpty(url)){
            finish();
            return;
        }
        Glide.with(this)
                .load(url)
                .dontAnimate()
                .into(new GlideDrawableImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        loadingView.hideLoading();
                    }
                });
    }

    /**
     * One handler serves all three views, and any tap finishes.
     */
    @Override
    public void onClick(View view) {
        finish();
    }
}
