/*
 * Drives the 我的 tab of MainActivity and the screens it opens, checking results both on screen and
 * in the cloud store. Each test opens the tab with openMyTab and clicks an entry. openEntry
 * asserts which activity the click started and builds it from that very intent, and find reads
 * records back with a whereEqualTo query. The login tests set, or leave out, a Tencent account
 * before opening the tab.
 */
package com.selvonor.handprogramlession;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.feedback.FeedbackActivity;
import com.nispok.snackbar.SnackbarManager;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyTabTest {

    @Before
    public void setUp() {
        AppFixture.reset();
    }

    /** Starts the main screen on its third tab, 我的. */
    static ActivityController<MainActivity> openMyTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.main_view_pager)).setCurrentItem(2);
        AppFixture.idle();
        return controller;
    }

    /** Clicks an entry of the tab and starts the screen it opens. */
    static <T extends Activity> T openEntry(Activity main, int entryId, Class<T> type) {
        AppFixture.click(main.findViewById(entryId));
        // Takes the next recorded start off the queue. An unexpected earlier start would fail the
        // class check below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the same intent passes on its extras to the new screen.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppFixture.idle();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<AVObject> find(String className, String key, Object value) {
        return AppFixture.find(new AVQuery<AVObject>(className).whereEqualTo(key, value));
    }

    @Test
    public void qqLoginShowsTheUser() {
        Tencent.setAccount("qq-open-1", "qq-token", "小明", "http://127.0.0.1:1/head.png");
        MainActivity main = openMyTab().get();
        // Before login the head shows the prompt rather than a name.
        assertEquals("登录后可同步学习进度", text(main, R.id.my_tab_head_username));

        AppFixture.click(main.findViewById(R.id.my_tab_login_content));

        assertEquals("欢迎你，小明", ShadowToast.getTextOfLatestToast());
        assertEquals("小明", text(main, R.id.my_tab_head_username));
        // Exactly one SsoUser with the account's openId, and the stored UserBean points at that
        // same record.
        List<AVObject> users = find("SsoUser", "openId", "qq-open-1");
        assertEquals(1, users.size());
        assertEquals(users.get(0).getObjectId(), AppPrefs.getInstance(main).getUserInfo().getObjectId());
    }

    @Test
    public void repeatLoginUpdatesTheSameUserRecord() {
        // A record with this openId already exists, so the login must update it rather than add a
        // second one.
        AVObject known = AppFixture.save("SsoUser", "userName", "旧昵称", "openId", "qq-open-2", "from", "QQ");
        Tencent.setAccount("qq-open-2", "qq-token", "新昵称", "http://127.0.0.1:1/head.png");
        MainActivity main = openMyTab().get();
        AppFixture.click(main.findViewById(R.id.my_tab_login_content));

        List<AVObject> users = find("SsoUser", "openId", "qq-open-2");
        assertEquals(1, users.size());
        assertEquals(known.getObjectId(), users.get(0).getObjectId());
        // The old nickname is overwritten with the account's current one.
        assertEquals("新昵称", users.get(0).getString("userName"));
        assertEquals("登录类型:QQ", text(main, R.id.my_tab_head_account));
        assertEquals(known.getObjectId(), AppPrefs.getInstance(main).getUserInfo().getObjectId());
    }

    @Test
    public void loginWithoutAccountKeepsTheLoginBlock() {
        MainActivity main = openMyTab().get();
        AppFixture.click(main.findViewById(R.id.my_tab_login_content));
        // With no account the head keeps its click-to-login text, nothing is stored, and no
        // welcome toast appears.
        assertEquals("点击登录", text(main, R.id.my_tab_head_account));
        assertNull(AppPrefs.getInstance(main).getUserInfo());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Types the name into UserInfoActivity's rename dialog and confirms it. */
    private static void rename(UserInfoActivity info, String name) {
        info.findViewById(R.id.user_info_name_content).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With null, findText returns the dialog's first EditText, which is the name field.
        AppFixture.findText(dialog.getWindow().getDecorView(), null).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the store's save callback run before the caller checks the result.
        AppFixture.idle();
    }

    @Test
    public void renameInUserInfoIsSavedAndShown() {
        AVObject user = AppFixture.logIn("旧名字");
        ActivityController<MainActivity> controller = openMyTab();
        UserInfoActivity info = openEntry(controller.get(), R.id.my_tab_login_content, UserInfoActivity.class);
        assertEquals("旧名字", text(info, R.id.user_info_name));

        // A name of only spaces counts as empty: a Snackbar reports it and the old name stays.
        rename(info, "   ");
        assertEquals("昵称不能为空", SnackbarManager.getCurrentSnackbar().getText().toString());
        assertEquals("旧名字", text(info, R.id.user_info_name));

        // Surrounding spaces are trimmed before the name is shown and saved.
        rename(info, " 新名字 ");
        assertEquals("新名字", text(info, R.id.user_info_name));
        assertEquals("新名字", find("SsoUser", "objectId", user.getObjectId()).get(0).getString("userName"));
        // The main screen shows the new name after a pause and resume.
        controller.pause().resume();
        assertEquals("新名字", text(controller.get(), R.id.my_tab_head_username));
    }

    @Test
    public void myCollectListsCollectedArticles() {
        AVObject user = AppFixture.logIn("小红");
        AVObject mine = AppFixture.save("Lession_2", "Title", "Python 入门", "createTime", new Date());
        AVObject other = AppFixture.save("Lession_2", "Title", "别人的文章", "createTime", new Date());
        AppFixture.save("UserCollect", "lessionObjectId", AVObject.createWithoutData("Lession_2", mine.getObjectId()),
                "userObjectId", AVObject.createWithoutData("SsoUser", user.getObjectId()), "createTime", new Date());
        // This collect belongs to another user id and another udid, so it must not appear under
        // either key.
        AppFixture.save("UserCollect", "lessionObjectId", AVObject.createWithoutData("Lession_2", other.getObjectId()),
                "userObjectId", AVObject.createWithoutData("SsoUser", "someone-else"), "udid", "another-device", "createTime", new Date());

        MyCollectActivity collect = openEntry(openMyTab().get(), R.id.my_tab_collect_content, MyCollectActivity.class);
        View root = collect.getWindow().getDecorView();
        // Without a measure and layout pass the RecyclerView binds no rows, and findText would
        // find no titles at all.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        assertNotNull(AppFixture.findText(root, "Python 入门"));
        // The other user's article is absent, so the list is filtered to this user's collects.
        assertNull(AppFixture.findText(root, "别人的文章"));
    }

    @Test
    public void feedbackIsSaved() {
        FeedbackActivity feedback = openEntry(openMyTab().get(), R.id.my_tab_suggest_content, FeedbackActivity.class);
        View root = feedback.getWindow().getDecorView();
        // The first EditText in the feedback form is the content field.
        TextView edit = AppFixture.findText(root, null);
        edit.setText("希望增加更多课程");
        ViewGroup form = (ViewGroup) edit.getParent();
        // The send control is taken to be the last child of the form that holds the text field.
        form.getChildAt(form.getChildCount() - 1).performClick();
        AppFixture.idle();

        assertEquals(1, find("Feedback", "content", "希望增加更多课程").size());
        // The screen finishes once the feedback has been saved.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void shareAppOffersTheShareText() {
        MainActivity main = openMyTab().get();
        AppFixture.click(main.findViewById(R.id.my_tab_share_content));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, and its text must equal the
        // share_app_content string.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.share_app_content), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
