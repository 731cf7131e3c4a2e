/*
 * Robolectric tests of ArticleCommentActivity, the comment list for one article. setUp logs a user
 * in and saves an article, under the class name that TagUtils.getLessionName returns, that points
 * to an ArticleData row whose CommentsCount starts at 9. Each test then saves Comment_2 rows that
 * point to the article through articleId, opens the activity with the article's objectId in the
 * article_id extra, and compares the list with what is stored. The helpers build rows straight
 * from the adapter, lay the list out tall enough that its last row is in view, and fire the scroll
 * listener's idle callback to page in older comments.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.DeviceInfo;
import com.selvonor.handprogramlession.util.TagUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleCommentTest {

    /**
     * user is the logged-in author, articleData holds the CommentsCount the activity keeps up to
     * date, and article is the row comments point to.
     */
    private AVObject user, articleData, article;

    @Before
    public void setUp() {
        AppFixture.reset();
        user = AppFixture.logIn("小明");
        // Starting at 9 instead of 0 lets the tests tell a change apart from the start value: one
        // send must give 10, and a send followed by a delete must give 9.
        articleData = AppFixture.save("ArticleData", "CommentsCount", 9);
        article = AppFixture.save(TagUtils.getLessionName(AppUtils.appContext), "ArticleData", articleData);
    }

    /** Rows of a class, newest first by createTime (objectId: only that row). */
    public static List<AVObject> find(String className, String objectId) {
        // Sorted by createTime descending, so get(0) of the result is always the newest stored
        // comment.
        AVQuery<AVObject> query = new AVQuery<AVObject>(className).orderByDescending("createTime");
        if (objectId != null) query.whereEqualTo("objectId", objectId);
        return AppFixture.find(query);
    }

    public static int stored(AVObject object, String className, String key) {
        // The row is re-read by objectId, so the assertion sees the stored value rather than the
        // caller's object in memory; get(0) throws if no row has that objectId.
        return find(className, object.getObjectId()).get(0).getInt(key);
    }

    /** Saves comments 0..count-1 on target, oldest first; the newest one is owner's. */
    static void saveComments(String className, String key, AVObject target, int count, AVObject owner) {
        // Starts 100 seconds in the past and spaces rows one second apart: comment i gets base +
        // i*1000, so with 10 comments "评论9" is the newest and the first row, and every seeded
        // comment is older than one sent during the test.
        long base = System.currentTimeMillis() - 100000;
        for (int i = 0; i < count; i++) {
            AppFixture.save(className, key, target, "username", "用户" + i, "content", "评论" + i,
                    "createTime", new Date(base + i * 1000), "userInfo", i == count - 1 ? owner : null);
        }
    }

    static ArticleCommentActivity open(Intent intent) {
        // setup() followed by idle lets the activity's first load finish before the list is read.
        ArticleCommentActivity activity = Robolectric.buildActivity(ArticleCommentActivity.class, intent).setup().get();
        AppFixture.idle();
        return activity;
    }

    static ListView list(ArticleCommentActivity activity) {
        return (ListView) activity.findViewById(R.id.article_comment_list_view);
    }

    /** The list's rows, built through its adapter. */
    static List<View> rows(ListView listView) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Passing null as the convertView makes the adapter inflate a fresh view for every
            // position, so rows are built even when they are not on screen.
            rows.add(listView.getAdapter().getView(i, null, listView));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lays the list out tall enough to show every row. */
    static void layOut(ListView listView) {
        // 100000 pixels is far taller than any test's rows, so every row is laid out and the last
        // one counts as visible.
        listView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 1080, 100000);
    }

    /** The list stops scrolling with its last row in view. */
    static void scrollToEnd(ListView listView) {
        layOut(listView);
        // The list's own scroll listener is called directly with SCROLL_STATE_IDLE, as if
        // scrolling had just stopped; with the last row visible, the activity then loads the next
        // page.
        shadowOf(listView).getOnScrollListener().onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppFixture.idle();
    }

    static void send(ArticleCommentActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.common_send_comment_edit)).setText(text);
        AppFixture.click(activity.findViewById(R.id.common_comment_send_btn));
    }

    /** Long-presses a row; returns the menu it pops up. */
    static LinearLayout longPress(View row) {
        row.findViewById(R.id.comment_item_content_view).performLongClick();
        // The menu is the latest popup window the application recorded; its children are the items
        // in order, reply first and delete second when delete is offered.
        return (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private Intent articleIntent() {
        return new Intent(AppUtils.appContext, ArticleCommentActivity.class).putExtra("article_id", article.getObjectId());
    }

    @Test
    public void listsNewestFirstPagesInAndSends() {
        saveComments("Comment_2", "articleId", article, 10, null);
        ArticleCommentActivity activity = open(articleIntent());
        ListView listView = list(activity);
        // 10 comments are stored but only 8 are shown, so a page holds 8; scrolling to the end
        // loads the remaining 2.
        assertEquals(8, listView.getAdapter().getCount());
        assertEquals("评论9", text(rows(listView).get(0), R.id.rticle_comment_List_item_comment));
        scrollToEnd(listView);
        assertEquals(10, listView.getAdapter().getCount());
        assertEquals("评论0", text(rows(listView).get(9), R.id.rticle_comment_List_item_comment));

        // The padded text must be stored trimmed, shown at the top under the logged-in user's
        // name, and cleared from the edit box.
        send(activity, "  学到了  ");
        assertEquals("小明", text(rows(listView).get(0), R.id.rticle_comment_List_item_username));
        assertEquals("", ((EditText) activity.findViewById(R.id.common_send_comment_edit)).getText().toString());
        AVObject stored = find("Comment_2", null).get(0);
        assertEquals("学到了", stored.getString("content"));
        assertEquals(user.getObjectId(), stored.getAVObject("userInfo").getObjectId());
        // The stored count goes from 9 to 10 for the one comment sent.
        assertEquals(10, stored(articleData, "ArticleData", "CommentsCount"));
    }

    @Test
    public void repliesDeletesOwnAndLikesOnce() {
        saveComments("Comment_2", "articleId", article, 2, user);
        ArticleCommentActivity activity = open(articleIntent());
        ListView listView = list(activity);
        // Row 0 is the user's own comment: only it offers delete.
        assertEquals(1, longPress(rows(listView).get(1)).getChildCount());
        // The user's own comment adds a second item, delete, after reply.
        assertEquals("删除评论", ((TextView) longPress(rows(listView).get(0)).getChildAt(1)).getText().toString());

        // Reply on 用户0's comment puts that name into the hint, and the next send stores a
        // replyComment pointer to it.
        AppFixture.click(longPress(rows(listView).get(1)).getChildAt(0));
        EditText edit = (EditText) activity.findViewById(R.id.common_send_comment_edit);
        assertEquals("[回复]用户0", edit.getHint().toString());
        send(activity, "同意");
        assertEquals("[回复]用户0: 评论0", text(rows(listView).get(0), R.id.rticle_comment_List_item_reply_comment));
        List<AVObject> stored = find("Comment_2", null);
        // Newest first, the stored rows are now the reply, 评论1 and 评论0, so index 2 is the comment
        // that was replied to.
        assertEquals(stored.get(2).getObjectId(), stored.get(0).getAVObject("replyComment").getObjectId());
        // Once the reply is sent the hint returns to the default text.
        assertEquals("发表评论", edit.getHint().toString());

        // The rows are now the reply, 评论1 and 评论0; row 1 is the user's own 评论1, and its delete
        // item removes it from the list and from storage and brings the count back from 10 to 9.
        AppFixture.click(longPress(rows(listView).get(1)).getChildAt(1));
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals(2, find("Comment_2", null).size());
        assertEquals(9, stored(articleData, "ArticleData", "CommentsCount"));

        // After the delete, row 1 is 评论0, which is also index 1 of the stored rows, newest first.
        View row = rows(listView).get(1);
        AppFixture.click(row.findViewById(R.id.comment_item_like_view));
        // A second click on the same like view adds nothing: the shown number and the stored
        // praiseNum both stay at 1.
        AppFixture.click(row.findViewById(R.id.comment_item_like_view));
        assertEquals("1", text(row, R.id.comment_item_like_num));
        assertEquals(1, find("Comment_2", null).get(1).getInt("praiseNum"));
    }

    // Rules: who posts, what is sent, what a paged-in row shows.

    @Test
    public void anonymousCommentUsesTheDeviceAndOffersOnlyReply() {
        // With no stored user the comment is signed with the device id, has no userInfo, and its
        // menu offers only reply.
        AppPrefs.getInstance(AppUtils.appContext).setUserInfo(null);
        ArticleCommentActivity activity = open(articleIntent());
        send(activity, "路过");
        AVObject stored = find("Comment_2", null).get(0);
        assertEquals(DeviceInfo.getInstance().deviceId, stored.getString("username"));
        assertNull(stored.getAVObject("userInfo"));
        assertEquals(1, longPress(rows(list(activity)).get(0)).getChildCount());
    }

    @Test
    public void sendWithoutTheArticleSendsNothingAndKeepsTheText() {
        // "gone" matches no stored article, so sending saves nothing and leaves the typed text in
        // place.
        ArticleCommentActivity activity = open(new Intent(AppUtils.appContext, ArticleCommentActivity.class).putExtra("article_id", "gone"));
        send(activity, "还在吗");
        assertEquals(0, find("Comment_2", null).size());
        assertEquals("还在吗", ((EditText) activity.findViewById(R.id.common_send_comment_edit)).getText().toString());
    }

    @Test
    public void blankInputIsIgnoredAndTouchingTheListDropsTheReply() {
        saveComments("Comment_2", "articleId", article, 1, null);
        ArticleCommentActivity activity = open(articleIntent());
        // Whitespace-only input is not sent; the one seeded comment stays the only stored row.
        send(activity, "   ");
        assertEquals(1, find("Comment_2", null).size());

        ListView listView = list(activity);
        // Reply is started on the only row, and a touch on the list then drops it: the hint goes
        // back to the default and the next comment has no replyComment.
        AppFixture.click(longPress(rows(listView).get(0)).getChildAt(0));
        layOut(listView);
        long now = SystemClock.uptimeMillis();
        // A bare ACTION_DOWN at y 90000, inside the 100000-pixel layout and far below the single
        // row.
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 90000, 0));
        assertEquals("发表评论", ((EditText) activity.findViewById(R.id.common_send_comment_edit)).getHint().toString());
        send(activity, "不回复了");
        assertNull(find("Comment_2", null).get(0).getAVObject("replyComment"));
    }

    @Test
    public void pagedInReplyShowsWhatItRepliesTo() {
        // The original comment and its reply are 500 seconds old, older than the 8 seeded rows
        // that start 100 seconds back, so they miss the first page of 8 and arrive only by paging:
        // row 8 is the reply and row 9 the original.
        long old = System.currentTimeMillis() - 500000;
        AVObject first = AppFixture.save("Comment_2", "articleId", article, "username", "老用户",
                "content", "老评论", "createTime", new Date(old));
        // This reply has no username; the row's reply line must still show the name and content of
        // the comment it points to.
        AppFixture.save("Comment_2", "articleId", article, "content", "同意", "createTime", new Date(old + 1),
                "replyComment", first);
        saveComments("Comment_2", "articleId", article, 8, null);
        ListView listView = list(open(articleIntent()));
        scrollToEnd(listView);
        List<View> rows = rows(listView);
        assertEquals(10, rows.size());
        assertEquals("[回复]老用户: 老评论", text(rows.get(8), R.id.rticle_comment_List_item_reply_comment));
    }
}
