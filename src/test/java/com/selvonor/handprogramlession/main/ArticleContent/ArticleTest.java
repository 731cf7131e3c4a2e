/*
 * Robolectric tests drive the article screen against a store seeded through AppFixture. Each test
 * saves an article that has a linked comment-count record and two comments, then opens the screen
 * with the article id. AppFixture.idle lets background work settle before the test checks views,
 * stored records and started intents. The helpers build id-only pointers, open the screen, fire
 * toolbar menu items and read back whole classes. A WebView shadow records every evaluated script
 * so the order of page calls can be checked, and both it and the store are reset before each test.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.MyCollectActivity;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.DeviceInfo;
import com.selvonor.handprogramlession.view.BarrageView;
import com.selvonor.handprogramlession.view.VerticalProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config swaps in the recording shadow for every WebView under this class, so the activity's
 * web view records its scripts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleTest.RecordingWebView.class)
public class ArticleTest {

    /** ShadowWebView keeps only the last script; this one keeps them all. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * This list is static and shared by all web views and all tests, so setUp clears it.
         * Scripts are kept in evaluation order, with index 0 being the first one run.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super after recording keeps ShadowWebView's own behaviour for any other
            // checks that rely on it.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The article saved in setUp. Tests open it by id and compare the ids in returned intents
     * against it.
     */
    private AVObject article;

    @Before
    public void setUp() {
        // The store is reset before the saves below, so every test starts from the same three
        // kinds of records.
        AppFixture.reset();
        RecordingWebView.scripts.clear();
        // The comment count lives in a separate ArticleData record linked from the article, and
        // the count label later shows its value of 2.
        AVObject data = AppFixture.save("ArticleData", "CommentsCount", 2);
        // The content holds an apostrophe so its escaping into the JavaScript call can be checked.
        // Title and originalUrl together make up the share text.
        article = AppFixture.save("Lession_2", "Title", "Hello", "Content", "<p>it's</p>",
                "originalUrl", "http://example.org/hello", "ArticleData", data);
        // Two comments point at the article, so one sent comment takes the total from 2 to 3.
        for (String text : new String[]{"c1", "c2"}) {
            AppFixture.save("Comment_2", "content", text, "articleId", pointer(article), "createTime", new Date());
        }
    }

    static AVObject pointer(AVObject article) {
        // Builds a reference that carries only the class and the id, the form the linking fields
        // below store for the article.
        return AVObject.createWithoutData("Lession_2", article.getObjectId());
    }

    static ArticleActivity open(Intent intent) {
        // setup runs the activity through create, start and resume. idle then lets the queries
        // started there deliver their results before the caller reads any view.
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        AppFixture.idle();
        return activity;
    }

    static ArticleActivity open(AVObject article) {
        // The screen receives only the article id and loads everything else itself.
        return open(new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("article_id", article.getObjectId()));
    }

    static void menu(ArticleActivity activity, int id) {
        // Every menu action calls allowClick first and idle afterwards, so the stored changes and
        // the views are up to date before asserting. The collect test relies on this because it
        // fires the same item three times in a row.
        AppFixture.allowClick();
        Toolbar toolbar = activity.findViewById(R.id.article_content_toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        AppFixture.idle();
    }

    static List<AVObject> all(String className) {
        // Returns every stored record of one class. The collect test uses it to see collect
        // records appear and disappear.
        return AppFixture.find(new AVQuery<AVObject>(className));
    }

    @Test
    public void contentGoesIntoPageWithCountSuggestionsAndShare() {
        AVObject other = AppFixture.save("Lession_2", "Title", "Other");
        // One similarity record from the article to another one sets up exactly one suggestion
        // card.
        AppFixture.save("LessionSimilarity", "ArticleId", pointer(article), "SimilarArticleId", other, "SortNum", 1);
        ArticleActivity activity = open(article);
        WebView webView = activity.findViewById(R.id.article_content_web_view);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file:///android_asset/html/article.html", shadow.getLastLoadedUrl());
        // Robolectric loads no real page, so onPageFinished is called by hand with the loaded url,
        // and that call triggers the two scripts.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        // The single quote is escaped with a backslash inside the JavaScript string literal. The
        // content is inserted before the image click listener is added.
        assertEquals("javascript:insertContentText('<p>it\\'s</p>')", RecordingWebView.scripts.get(0));
        assertEquals("javascript:addImageClickListener()", RecordingWebView.scripts.get(1));

        Button count = activity.findViewById(R.id.common_comment_num);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("评论:2", count.getText().toString());

        RecyclerView suggestions = activity.findViewById(R.id.article_suggest_content);
        // The suggestion list shows the similar article's title on its one card.
        assertEquals(1, suggestions.getAdapter().getItemCount());
        assertEquals("Other", ((TextView) suggestions.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.card_title)).getText().toString());

        menu(activity, R.id.menu_item_share);
        // Share wraps the send intent in a chooser, and its text is the title, " : " and
        // originalUrl.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello : http://example.org/hello", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sentCommentIsSavedAndCountGoesUp() {
        ArticleActivity activity = open(article);
        EditText edit = activity.findViewById(R.id.common_send_comment_edit);
        Button send = activity.findViewById(R.id.common_comment_send_btn);
        Button count = activity.findViewById(R.id.common_comment_num);
        // The send button appears only once the edit field has focus.
        edit.requestFocus();
        assertEquals(View.VISIBLE, send.getVisibility());
        edit.setText("nice one");
        AppFixture.click(send);
        // After sending, the count rises from 2 to 3 and the edit field is emptied.
        assertEquals("评论:3", count.getText().toString());
        assertEquals("", edit.getText().toString());

        // A newly opened screen reads the count from the store, so the 3 proves the new count was
        // saved and not only shown.
        ArticleActivity again = open(article);
        assertEquals("评论:3", ((Button) again.findViewById(R.id.common_comment_num)).getText().toString());
    }

    @Test
    public void collectStateChangeReloadsMyCollect() {
        // The collect record is keyed by this device's id, which is what MyCollect lists by.
        AppFixture.save("UserCollect", "lessionObjectId", pointer(article), "udid", DeviceInfo.getInstance().deviceId);
        MyCollectActivity collect = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
        AppFixture.idle();
        RecyclerView list = collect.findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        AppFixture.click(list.findViewHolderForAdapterPosition(0).itemView);
        // Tapping the row starts the article screen for a result, and that same intent is used to
        // open it here.
        ShadowActivity.IntentForResult started = shadowOf(collect).getNextStartedActivityForResult();
        ArticleActivity activity = open(started.intent);
        Toolbar toolbar = activity.findViewById(R.id.article_content_toolbar);
        // While the article is collected, the menu item shows the collected icon.
        assertEquals(R.mipmap.ic_menu_collect, shadowOf(toolbar.getMenu().findItem(R.id.menu_item_collect).getIcon()).getCreatedFromResId());

        // Each collect action toggles the state: first removed, then added back with this device's
        // id, then removed again. The article ends up not collected.
        menu(activity, R.id.menu_item_collect);
        assertTrue(all("UserCollect").isEmpty());
        menu(activity, R.id.menu_item_collect);
        assertEquals(DeviceInfo.getInstance().deviceId, all("UserCollect").get(0).getString("udid"));
        menu(activity, R.id.menu_item_collect);
        assertTrue(all("UserCollect").isEmpty());

        AppFixture.allowClick();
        // Going home finishes the screen with result code 272 and extras naming the article and a
        // changed collect state.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(272, shadowOf(activity).getResultCode());
        assertTrue(result.getBooleanExtra("is_collect_stat_change", false));
        assertEquals(article.getObjectId(), result.getStringExtra("article_id"));
        // Handing that result back makes MyCollect reload its list, which now holds no records.
        shadowOf(collect).receiveResult(started.intent, 272, result);
        AppFixture.idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void alertsOpenImageAndCodeScreens() {
        ArticleActivity activity = open(article);
        WebView webView = activity.findViewById(R.id.article_content_web_view);
        final boolean[] confirmed = new boolean[1];
        // The JsResult's receiver sets confirmed, which shows the screen confirmed the alert
        // instead of leaving it pending.
        JsResult result = new JsResult(r -> confirmed[0] = true);
        // Alert messages are commands split on '@', and openImage carries the image url to the
        // image screen.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, null, "openImage@http://example.org/a.png", result));
        assertTrue(confirmed[0]);
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("http://example.org/a.png", image.getStringExtra("show_image_url"));

        // For runCode only the first two '@' split the message, so the '@' inside the code
        // survives. The same JsResult is reused here.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, null, "runCode@python@print('a@b')", result));
        Intent code = shadowOf(activity).getNextStartedActivity();
        assertEquals(CodeRunActivity.class.getName(), code.getComponent().getClassName());
        assertEquals("python", code.getStringExtra("run_code_language"));
        assertEquals("print('a@b')", code.getStringExtra("run_code_string"));
    }

    /** Readers left: 100% at point 0, 87.5% at 5, 75% at 10. */
    private void saveReadHistory() {
        // This saves three records at points 0, 5 and 10, each with 50 reads. ReadPvPer is point /
        // 40, giving 0, 0.125 and 0.25, which are one minus the shares in the comment above.
        for (int point = 0; point <= 10; point += 5) {
            AppFixture.save("ReadHistoryHandle", "lessionObjectId", AVObject.createWithoutData("ReadHistory", article.getObjectId()),
                    "ReadAllPv", 50, "ReadPoint", point, "ReadPvPer", point / 40.0);
        }
    }

    @Test
    public void readBarAndBarrageFollowSettings() {
        saveReadHistory();
        // With default settings, both the read bar and the barrage stay hidden.
        ArticleActivity off = open(article);
        assertEquals(View.GONE, off.findViewById(R.id.article_content_progress_view).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.article_content_barrage_view).getVisibility());

        AppPrefs.getInstance(off).setNeedShowReadPercent(true);
        AppPrefs.getInstance(off).setNeedShowCommentBarrage(true);
        // Once both preferences are turned on, a freshly opened screen shows both views.
        ArticleActivity on = open(article);
        assertEquals(View.VISIBLE, on.findViewById(R.id.article_content_progress_view).getVisibility());
        assertEquals(View.VISIBLE, on.findViewById(R.id.article_content_barrage_view).getVisibility());

        // A sent comment waits, on one line, for the barrage's next 3 s step.
        BarrageView barrage = on.findViewById(R.id.article_content_barrage_view);
        ((EditText) on.findViewById(R.id.common_send_comment_edit)).setText("new\ncomment");
        AppFixture.click(on.findViewById(R.id.common_comment_send_btn));
        assertEquals("[new comment]", barrage.textQueue.toString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(barrage.textQueue.isEmpty());
    }

    @Test
    public void readBarFollowsTheFallingShareOfReaders() {
        saveReadHistory();
        ArticleActivity activity = open(article);
        ScrollView scroll = activity.findViewById(R.id.article_main_content_view);
        // The content is made 1000 px taller than the viewport, so scrolling down to 750 is
        // possible.
        int height = scroll.getHeight() + 1000;
        scroll.getChildAt(0).layout(0, 0, 100, height);
        // Robolectric's web view takes no layout, so its frame is set as a long page would set it.
        ReflectionHelpers.setField(activity.findViewById(R.id.article_content_web_view), "mBottom", height);
        VerticalProgressBar bar = activity.findViewById(R.id.article_content_progress_view);
        scroll.scrollTo(0, 300);
        scroll.scrollTo(0, 750);
        // The expected values fit a straight line between the 87.5% record at point 5 and the 75%
        // record at point 10, which falls 2.5 per point. 76.25 sits at point 9.5 and 78.75 at
        // point 8.5, so 100 px of scroll moves the bar by one point.
        assertEquals(76.25, bar.getProgress(), 0.01);
        scroll.scrollTo(0, 650);
        // Scrolling back up raises the value again, so the bar follows the current position rather
        // than the furthest point reached.
        assertEquals(78.75, bar.getProgress(), 0.01);
    }
}
