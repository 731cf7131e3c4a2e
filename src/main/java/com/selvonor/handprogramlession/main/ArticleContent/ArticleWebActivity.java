/*
 * Loads an article's HTML into a bundled asset page and bridges that page back to native screens.
 * loadArticle points the inherited webView at a file under android_asset. When the page finishes
 * loading, it injects the formatted article body through insertContentText and then calls
 * addImageClickListener, both through JsEvaluator. The page talks back by calling alert with a
 * prefixed message, and the WebChromeClient installed in onCreate turns "openImage@" and
 * "runCode@" messages into ShowImageActivity and CodeRunActivity launches. formatContent prepares
 * the body so it can sit inside a single-quoted JavaScript string.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.avos.avoscloud.AVObject;
import com.selvonor.handprogramlession.util.JsEvaluator;
import com.selvonor.handprogramlession.view.ProgressWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ArticleWebActivity extends ArticleBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ProgressWebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Alerts without a known prefix fall through to the default handling. Matched ones
                // are confirmed here, so the page's alert call returns without a dialog being
                // shown.
                boolean handled = false;
                if(!TextUtils.isEmpty(message)){
                    if(message.startsWith("openImage@")){
                        handled = true;
                        String imageUrl = message.substring(message.indexOf("@") + 1 );
                        result.confirm();
                        if (!TextUtils.isEmpty(imageUrl)) {
                            Intent intent = new Intent(ArticleWebActivity.this,ShowImageActivity.class);
                            intent.putExtra("show_image_url",imageUrl);
                            startActivity(intent);
                        }
                    }else if(message.startsWith("runCode@")){
                        handled = true;
                        // The format is runCode@<language>@<code>. The language sits between the
                        // first two '@' and the code is the whole rest, so
                        // "runCode@python@print('a@b')" gives "python" and "print('a@b')". A
                        // second '@' must be present for the substring calls to work.
                        int first =  message.indexOf("@");
                        int seccond = message.indexOf("@",first+1);
                        String lang = message.substring(first+1,seccond);
                        String code = message.substring(seccond+1);
                        result.confirm();
                        if (!TextUtils.isEmpty(code)) {
                            Intent intent = new Intent(ArticleWebActivity.this,CodeRunActivity.class);
                            intent.putExtra("run_code_string",code);
                            intent.putExtra("run_code_language",lang);
                            startActivity(intent);
                        }
                    }
                }
                // Returning true tells the WebView the alert was consumed.
                return handled?handled:super.onJsAlert(view,url,message,result);
            }
        });
    }

    protected void loadArticle(String webUrl, final AVObject article) throws java.io.UnsupportedEncodingException {
        final String content = article.getString("Content");
        article.getString("Title");
        final String language =article.getString("Language");
        final String origin = article.getString("origin");
        // The page's script functions exist only after it has loaded, so the body is injected from
        // onPageFinished rather than right after loadUrl.
        webView.loadUrl("file:///android_asset/" + webUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                //这里执行webView加载完成后的代码
                String jsContent = "insertContentText('" + formatContent(content, language,origin) + "')";
                JsEvaluator jsEvaluator = new JsEvaluator(webView);
                jsEvaluator
                        .enqueue("javascript:" + jsContent)
                        .evaluateAll();
                // This is enqueued and evaluated after the insertion call, so it runs against the
                // page with the body already in place.
                String jsContent_image = "addImageClickListener()";
                jsEvaluator
                        .enqueue("javascript:" + jsContent_image)
                        .evaluateAll();
            }
        });
    }


    /**
     * 如果是菜鸟教程的可执行代码，把html标签封装
     */
    private static String wrapRunnableCode(String content,String language,String origin){
        // This only acts when a language is set and origin is "runoob". Each <pre>…</pre> block
        // gets its <code> tags an id runCodeN plus a button after it. The button alerts
        // "runCode@<language>@" followed by that element's innerHTML, which the chrome client
        // routes to CodeRunActivity. For example, the second block gets id runCode1.
        if(!TextUtils.isEmpty(language)) {
            if ("runoob".equals(origin)) {
                // The lazy (.|\n)*? lets a block span lines and stop at the nearest </pre>.
                Pattern pattern = Pattern.compile("<pre.*?(?=>)(.|\\n)*?</pre>");
                Matcher matcher = pattern.matcher(content);
                StringBuffer stringBuffer = new StringBuffer();
                int index = 0;
                while (matcher.find()){
                    String rawGroup = matcher.group();
                    // Every <code> tag inside one block receives the same id.
                    String codeWithId = rawGroup.replaceAll("<code","<code id=\"runCode"+index+"\"");
                    // quoteReplacement keeps '$' or '\' in the block from being read as group
                    // references.
                    matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(codeWithId+"<input type=\"submit\" onclick=\"alert('runCode@"+language+"@'+document.getElementById('runCode'+'"+index+"').innerHTML)\" value=\"运行代码\"/><br/>"));
                    index++;
                }
                matcher.appendTail(stringBuffer);
                content = stringBuffer.toString();
            }
        }
        return content;
    }

    public static String formatContent(String content,String language,String origin) {
        content = wrapRunnableCode(content,language,origin);
        // Newlines inside each <code> element become <br/>, so code line breaks survive the later
        // step that removes every newline.
        Pattern pattern = Pattern.compile("<code.*?(?=>)(.|\\n)*?</code>");
        Matcher matcher = pattern.matcher(content);
        StringBuffer stringBuffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(matcher.group().replaceAll("\n", "<br/>")));
        }
        matcher.appendTail(stringBuffer);
        // The order matters. Backslashes are doubled first so the escapes added afterwards are not
        // doubled again. Single quotes are then escaped for the '...' literal, raw newlines (which
        // would end the JS string) are dropped, and double quotes are escaped. For example, it's
        // becomes it\'s.
        return stringBuffer.toString().replaceAll("\\\\","\\\\\\\\").replaceAll("'","\\\\'").replaceAll("\n","").replaceAll("\"","\\\\\"");
    }


    /**
     * Null or empty URLs are ignored.
     */
    public void loadUrl(String url) {
        if (url != null && !url.isEmpty())
            webView.loadUrl(url);
    }


}
