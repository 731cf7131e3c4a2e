package com.selvonor.handprogramlession.main.mylession;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVObject;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.MainActivity;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.LoginEvent;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.main.CourseDetail.CourseDetailActivity;
import com.selvonor.handprogramlession.main.CourseDetail.CourseDetailTest;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.tencent.tauth.Tencent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    private AVObject tag;

    @Before
    public void setUp() {
        AppFixture.reset();
        tag = AppFixture.save("Tag_2", "name", "Java", "themeColor", "#3F51B5", "IsSubject", true);
    }

    /** Job 2: the user's course with its subject-set progress; the hot-lessons header pages on. */
    @Test
    public void showsStudiedCoursesWithProgressAndPagesHotLessons() {
        AVObject user = AppFixture.logIn("小明");
        AVObject course = study(user, tag);
        AVObject set = AppFixture.save("SubjectSet", "name", "基础", "totalNum", 10, "course", tag);
        AppFixture.save("StudySubjectSet", "studyCourse", course, "subjectSet", set,
                "finishNum", 4, "errorNum", 1);
        AVObject other = AppFixture.save("Tag_2", "name", "Go", "themeColor", "#009688");
        for (int i = 0; i < 7; i++) {
            AVObject lession = AppFixture.save("Lession_2", "Title", "文章" + i);
            AppFixture.save("ReadHistoryHot", "Tag", other, "ReadAllPv", 100 - i, "lessionObjectId", lession);
        }
        MainActivity activity = start();

        List<String> texts = texts(activity);
        assertTrue(texts.contains("Java"));
        assertTrue(texts.contains("完成: 4/10"));
        assertTrue(texts.contains("错题: 1题"));
        assertTrue(texts.contains("文章0") && texts.contains("文章4"));
        assertFalse(texts.contains("文章5"));

        AppFixture.click(activity.findViewById(R.id.hot_lession_top_content));
        texts = texts(activity);
        assertTrue(texts.contains("文章5") && texts.contains("文章6"));
        assertFalse(texts.contains("文章0"));

        AppFixture.click(activity.findViewById(R.id.lession_item_view_top_content));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(course.getObjectId(),
                ((AVObject) next.getParcelableExtra("course_object_flag")).getObjectId());
    }

    /** Logged out: no courses, no loading view, hot lessons load; logging in and out follow. */
    @Test
    public void loggedOutHomeFollowsLoginAndLogout() {
        AVObject lession = AppFixture.save("Lession_2", "Title", "热门一");
        AppFixture.save("ReadHistoryHot", "Tag", tag, "ReadAllPv", 5, "lessionObjectId", lession);
        MainActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_mylession_loading).getVisibility());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.my_lession_recycleview)).getAdapter().getItemCount());
        assertTrue(texts(activity).contains("热门一"));

        // Logged in from a course's detail screen, which adds that course.
        Tencent.setAccount("open-9", "token-9", "小红", "avatar.png");
        CourseDetailActivity detail = CourseDetailTest.open(tag, null);
        AppFixture.click(detail.findViewById(R.id.course_detail_add));
        AppFixture.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
        assertTrue(texts(activity).contains("Java"));

        AppPrefs prefs = AppPrefs.getInstance(activity);
        UserBean user = prefs.getUserInfo();
        prefs.setUserInfo(null);
        EventBus.getDefault().post(new LoginEvent(LoginEvent.LoginState.isLoginOut));
        settle();
        assertFalse(texts(activity).contains("Java"));

        prefs.setUserInfo(user);
        EventBus.getDefault().post(new LoginEvent(LoginEvent.LoginState.isLogin));
        settle();
        assertTrue(texts(activity).contains("Java"));
    }

    /** A store error leaves the retry icon; a tap shows the spinner and asks the store again. */
    @Test
    public void storeErrorOffersRetry() {
        AVObject user = AppFixture.logIn("小明");
        user.deleteInBackground(null);
        MainActivity activity = start();
        ViewGroup loading = (ViewGroup) activity.findViewById(R.id.fragment_mylession_loading);
        View retry = loading.getChildAt(1);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        settle();
        assertEquals(View.VISIBLE, retry.getVisibility());
    }

    /** A course changed in practice (its event on leaving) is fetched again with fresh progress. */
    @Test
    public void changedCourseRowIsFetchedAgain() {
        AVObject user = AppFixture.logIn("小明");
        AVObject course = study(user, tag);
        AVObject set = AppFixture.save("SubjectSet", "name", "基础", "totalNum", 10, "course", tag);
        AVObject progress = AppFixture.save("StudySubjectSet", "studyCourse", course, "subjectSet", set,
                "finishNum", 4);
        MainActivity activity = start();
        assertTrue(texts(activity).contains("完成: 4/10"));

        progress.put("finishNum", 6);
        progress.saveInBackground();
        EventBus.getDefault().post(new LoginEvent(course));
        settle();
        assertTrue(texts(activity).contains("完成: 6/10"));
    }

    /** Hot lessons of the courses' related tags come first; then those of tags not studied. */
    @Test
    public void hotLessonsPreferRelatedTags() {
        AVObject related = AppFixture.save("Tag_2", "name", "Kotlin", "themeColor", "#009688");
        tag.put("relativeTag", related);
        tag.saveInBackground();
        study(AppFixture.logIn("小明"), tag);
        AVObject other = AppFixture.save("Tag_2", "name", "Go", "themeColor", "#009688");
        hot(related, "相关一", 90);
        hot(related, "相关二", 80);
        hot(tag, "本课", 70);
        hot(other, "其他一", 60);
        hot(other, "其他二", 95);
        MainActivity activity = start();
        List<String> texts = texts(activity);
        assertTrue(texts.contains("相关一") && texts.contains("相关二"));
        assertFalse(texts.contains("其他一"));

        AppFixture.click(activity.findViewById(R.id.hot_lession_top_content));
        texts = texts(activity);
        assertTrue(texts.contains("其他一"));
        assertFalse(texts.contains("本课"));
        // The fallback starts at its top lesson, not past the related tags' short page.
        assertTrue(texts.contains("其他二"));
    }

    /** A row scrolled on to another course before its subject sets arrive shows that course's sets. */
    @Test
    public void recycledRowKeepsItsCourseSubjectSets() {
        AVObject user = AppFixture.logIn("小明");
        AVObject java = study(user, tag);
        AVObject go = study(user, AppFixture.save("Tag_2", "name", "Go", "themeColor", "#009688"));
        AVObject set = AppFixture.save("SubjectSet", "name", "基础", "totalNum", 10, "course", tag);
        AppFixture.save("StudySubjectSet", "studyCourse", java, "subjectSet", set);
        AppFixture.save("StudySubjectSet", "studyCourse", java, "subjectSet", set);
        AppFixture.save("StudySubjectSet", "studyCourse", go, "subjectSet", set);
        MainActivity activity = start();
        MyLessionAdapter adapter = new MyLessionAdapter(activity);
        adapter.setCourses(Arrays.asList(java, go));
        RecyclerView.ViewHolder row = adapter.createViewHolder(
                (RecyclerView) activity.findViewById(R.id.my_lession_recycleview), adapter.getItemViewType(1));
        adapter.bindViewHolder(row, 2);
        AppFixture.idle();
        adapter.bindViewHolder(row, 1);
        adapter.bindViewHolder(row, 2);
        AppFixture.idle();
        assertEquals(1, ((RecyclerView) row.itemView.findViewById(R.id.my_lession_item_subject_set)).getAdapter().getItemCount());
    }

    private static void hot(AVObject tag, String title, int pv) {
        AVObject lession = AppFixture.save("Lession_2", "Title", title);
        AppFixture.save("ReadHistoryHot", "Tag", tag, "ReadAllPv", pv, "lessionObjectId", lession);
    }

    /** A course of tag in the user's studied courses. */
    public static AVObject study(AVObject user, AVObject tag) {
        AVObject course = AppFixture.save("UserStudyCourse", "Tag", tag, "subjectFinishCount", 0);
        user.getRelation("studyCourses").add(course);
        user.saveInBackground();
        AppFixture.idle();
        return course;
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the store's answers and the delayed work (layout passes, the loading view's hiding). */
    private static void settle() {
        AppFixture.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<String> texts(MainActivity activity) {
        return AppFixture.texts(activity.findViewById(R.id.my_lession_recycleview));
    }
}
