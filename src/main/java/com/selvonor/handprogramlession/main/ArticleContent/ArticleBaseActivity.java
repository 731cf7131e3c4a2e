/*
 * Subclasses that call super.onCreate first get the activity_article layout already set, with
 * webView pointing at its ProgressWebView and ready to load.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.os.Bundle;

import com.selvonor.handprogramlession.BaseActivity;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.view.ProgressWebView;

/**
 * Sets the article layout and holds its web view for the article screens.
 */
public abstract class ArticleBaseActivity extends BaseActivity {

    protected ProgressWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        webView = (ProgressWebView) findViewById(R.id.article_content_web_view);
    }
}
