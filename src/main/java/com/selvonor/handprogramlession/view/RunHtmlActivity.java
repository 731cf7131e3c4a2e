/*
 * Shows the result of running HTML code passed in the launching Intent. It uses a WebView with
 * JavaScript on and puts the page's title in the action bar.
 */
package com.selvonor.handprogramlession.view;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selvonor.handprogramlession.BaseActivity;
import com.selvonor.handprogramlession.R;

/**
 * 运行页面
 */

public class RunHtmlActivity extends BaseActivity {

    private WebView webView;
    private String htmlCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_html_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.run_html_webview);

        // Read from the extra named html_code_tag; callers must put the code there.
        htmlCode = getIntent().getStringExtra("html_code_tag");

        if (TextUtils.isEmpty(htmlCode)) {
            // finish only schedules the activity to close; the steps below still run in this call.
            finish();
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Replaces the action bar title with the document's title once the page reports
                // it.
                getSupportActionBar().setTitle(title);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WebView remote debugging exists only from API 19, hence the version check. It
            // applies to every WebView in the app process.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Loaded as it is, so '#' and '%' in the code are not read as URL escapes.
        webView.loadDataWithBaseURL(null, htmlCode, "text/html", "UTF-8", null);
    }
}
