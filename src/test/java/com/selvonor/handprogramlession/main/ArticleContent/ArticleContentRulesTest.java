/*
 * Robolectric tests of article rules: how ArticleWebActivity.formatContent turns raw article HTML
 * into text for a single-quoted script string and when it adds run buttons to code, which similar
 * articles ArticleActivity suggests, what it shows for a missing or URL-only article, how its
 * comment count follows NamedFlag events, and what user data comments and collects carry.
 * article() saves a Lession_2 row that points to its own ArticleData row and has an originalUrl
 * built from the title. ArticleTest's open, pointer, menu and all helpers open the activity, build
 * pointers, press menu items and read stored rows back.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.NamedFlag;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.DeviceInfo;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleContentRulesTest {

    @Before
    public void setUp() {
        AppFixture.reset();
    }

    private static AVObject article(String title, String content) {
        AVObject data = AppFixture.save("ArticleData", "CommentsCount", 0);
        // A null content makes a URL-only article, which the activity loads from originalUrl and
        // not from the local page.
        return AppFixture.save("Lession_2", "Title", title, "Content", content, "ArticleData", data,
                "originalUrl", "http://example.org/" + title);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.card_title)).getText().toString();
    }

    private static String format(String content, String language, String origin) {
        return ArticleWebActivity.formatContent(content, language, origin);
    }

    @Test
    public void formatContentKeepsCodeAsWrittenAndEscapesForTheJsString() {
        // Line breaks count only inside code; quotes and backslashes are escaped for '...'.
        assertEquals("<p title=\\\"t\\\">it\\'s</p><p>b</p>", format("<p title=\"t\">it's</p>\n<p>b</p>", null, null));
        // Inside code a newline becomes <br/> and a $ is kept as it is, while newlines between
        // tags are dropped; inline code inside a paragraph is left as written.
        assertEquals("<code>x = 1<br/>y = $2</code><p><code>a</code> b</p><code>z</code>",
                format("<code>x = 1\ny = $2</code>\n<p><code>a</code> b</p>\n<code>z</code>", null, null));
        // A backslash in the code is doubled and the quotes escaped, so the script string gives
        // back printf("%d\n", x) unchanged.
        assertEquals("<code>printf(\\\"%d\\\\n\\\", x);</code>", format("<code>printf(\"%d\\n\", x);</code>", null, null));
    }

    @Test
    public void onlyRunoobCodeWithALanguageGetsRunButtons() {
        // Two code blocks: the expected output gives them the ids runCode0 and runCode1 in order
        // and puts a button after each </pre> whose onclick alerts "runCode@python@" followed by
        // that block's innerHTML.
        String content = "<pre><code>print(1)</code></pre>\n<pre class=\"x\"><code>print(\"$1\\n\")</code></pre>";
        String out = format(content, "python", "runoob");
        String button = "<input type=\\\"submit\\\" onclick=\\\"alert(\\'runCode@python@\\'+document.getElementById(\\'runCode\\'+\\'%d\\').innerHTML)\\\" value=\\\"运行代码\\\"/><br/>";
        assertEquals("<pre><code id=\\\"runCode0\\\">print(1)</code></pre>" + String.format(button, 0)
                + "<pre class=\\\"x\\\"><code id=\\\"runCode1\\\">print(\\\"$1\\\\n\\\")</code></pre>" + String.format(button, 1), out);
        // Another origin, or a null language, leaves the code blocks without ids or buttons.
        assertFalse(format(content, "python", "other").contains("runCode"));
        assertFalse(format(content, null, "runoob").contains("runCode"));
    }

    @Test
    public void suggestionsShowFirstFiveBySortNumOrHide() {
        AVObject article = article("main", "<p>x</p>");
        // Saved in reverse, SortNum 6 down to 1, so s1 coming first shows sorting by SortNum and
        // not by save order; six candidates also test the limit of five.
        for (int i = 6; i >= 1; i--) {
            AppFixture.save("LessionSimilarity", "ArticleId", ArticleTest.pointer(article),
                    "SimilarArticleId", article("s" + i, null), "SortNum", i);
        }
        RecyclerView list = ArticleTest.open(article).findViewById(R.id.article_suggest_content);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("s1", text(list.getChildAt(0)));
        // Each child on screen must show the title that matches its adapter position: s1 at
        // position 0, s2 at 1, and so on.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("s" + (list.getChildAdapterPosition(list.getChildAt(i)) + 1), text(list.getChildAt(i)));
        }

        // An article with no LessionSimilarity rows hides both the suggestion title and the list.
        ArticleActivity lonely = ArticleTest.open(article("lonely", "<p>y</p>"));
        assertEquals(View.GONE, lonely.findViewById(R.id.article_suggest_title).getVisibility());
        assertEquals(View.GONE, lonely.findViewById(R.id.article_suggest_content).getVisibility());
    }

    @Test
    public void missingArticleOffersRetryAndArticleWithoutContentLoadsItsUrl() {
        ArticleActivity missing = ArticleTest.open(new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("article_id", "nope"));
        ViewGroup loading = missing.findViewById(R.id.article_content_loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Child 1 of the loading view is the retry element, shown because no article matches
        // "nope".
        assertEquals(View.VISIBLE, loading.getChildAt(1).getVisibility());

        AVObject article = article("bare", null);
        // This time the id comes inside JSON in the data extra instead of the article_id extra;
        // the activity must accept both forms.
        ArticleActivity bare = ArticleTest.open(new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("data", "{\"article_id\":\"" + article.getObjectId() + "\"}"));
        WebView webView = bare.findViewById(R.id.article_content_web_view);
        // With null Content the web view loads the article's originalUrl, and the loading view is
        // hidden.
        assertEquals("http://example.org/bare", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, bare.findViewById(R.id.article_content_loading).getVisibility());
        AppFixture.allowClick();
        shadowOf(bare).clickMenuItem(R.id.menu_item_share);
        // Even with AppFixture.allowClick() called, the share item starts no activity for this
        // URL-only article.
        assertNull(shadowOf(bare).getNextStartedActivity());
        // Back walks the page's own history before it leaves.
        shadowOf(webView).setCanGoBack(true);
        // With canGoBack set, back steps once through the WebView's history and the activity stays
        // open.
        bare.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(bare.isFinishing());
    }

    @Test
    public void articleWithoutArticleDataStillShowsItsContent() {
        AVObject article = AppFixture.save("Lession_2", "Title", "plain", "Content", "<p>z</p>");
        // Without an ArticleData pointer the content still loads the local article page asset.
        WebView webView = ArticleTest.open(article).findViewById(R.id.article_content_web_view);
        assertEquals("file:///android_asset/html/article.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void commentCountFollowsCommentScreenEvents() {
        AVObject article = article("talk", "<p>x</p>");
        AppFixture.save("Comment_2", "content", "first", "articleId", ArticleTest.pointer(article), "createTime", new Date());
        ArticleActivity activity = ArticleTest.open(article);
        Button count = activity.findViewById(R.id.common_comment_num);
        AppFixture.click(count);
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleCommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(article.getObjectId(), comments.getStringExtra("article_id"));

        // Each true flag for this article adds one and each false flag takes one away: the 1
        // stored comment becomes 2, then two false flags bring it to 0, where the count button is
        // hidden and the send button shown.
        EventBus.getDefault().post(new NamedFlag(article.getObjectId(), true));
        AppFixture.idle();
        assertEquals("评论:2", count.getText().toString());
        EventBus.getDefault().post(new NamedFlag(article.getObjectId(), false));
        EventBus.getDefault().post(new NamedFlag(article.getObjectId(), false));
        AppFixture.idle();
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.common_comment_send_btn).getVisibility());
    }

    @Test
    public void loggedInCommentAndCollectCarryTheUser() {
        // The SsoUser row and the UserBean in AppPrefs share one objectId, so the pointers saved
        // by the activity can be compared with it.
        AVObject user = AppFixture.save("SsoUser", "userName", "Ann");
        UserBean bean = new UserBean();
        bean.setObjectId(user.getObjectId());
        bean.setUserName("Ann");
        bean.setAvatarUrl("http://example.org/ann.png");
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setUserInfo(bean);
        AVObject article = article("mine", "<p>x</p>");
        ArticleActivity activity = ArticleTest.open(article);
        ((EditText) activity.findViewById(R.id.common_send_comment_edit)).setText("hi");
        AppFixture.click(activity.findViewById(R.id.common_comment_send_btn));
        ArticleTest.menu(activity, R.id.menu_item_collect);

        // The comment must carry the user's name, avatar and pointer; the UserCollect row must
        // carry the user pointer together with the device id.
        List<AVObject> comments = ArticleTest.all("Comment_2");
        assertEquals("Ann", comments.get(0).getString("username"));
        assertEquals("http://example.org/ann.png", comments.get(0).getString("avatar_url"));
        assertEquals(user.getObjectId(), comments.get(0).getAVObject("userInfo").getObjectId());
        AVObject collect = ArticleTest.all("UserCollect").get(0);
        assertEquals(user.getObjectId(), collect.getAVObject("userObjectId").getObjectId());
        assertEquals(DeviceInfo.getInstance().deviceId, collect.getString("udid"));
    }
}
