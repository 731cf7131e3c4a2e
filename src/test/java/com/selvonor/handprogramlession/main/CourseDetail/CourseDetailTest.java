/*
 * Robolectric tests for the course detail screen, which opens with a Tag_2 record and optionally a
 * course, check its add button. Adding links a UserStudyCourse for the tag to the user's
 * studyCourses relation. Removing asks for confirmation and then deletes the course together with
 * its set progress and answer history. When logged out, the button asks for a QQ login through
 * Tencent first. Helpers open the screen, fetch the latest dialog and count stored records of a
 * class.
 */
package com.selvonor.handprogramlession.main.CourseDetail;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.main.mylession.HomeTabTest;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CourseDetailTest {

    private AVObject tag;

    @Before
    public void setUp() {
        AppFixture.reset();
        // The tag supplies the header's name and background color.
        tag = AppFixture.save("Tag_2", "name", "Java", "themeColor", "#3F51B5", "IsSubject", true);
    }

    /** Job 4: the header from the tag; add the course, then remove it and its progress after the confirmation. */
    @Test
    public void addsAndRemovesCourse() {
        // Logging in first lets the add go straight through without the login dialog.
        AVObject user = AppFixture.logIn("小明");
        CourseDetailActivity activity = open(null);
        TextView button = (TextView) activity.findViewById(R.id.course_detail_add);
        assertEquals("Java", ((TextView) activity.findViewById(R.id.course_detail_name)).getText().toString());
        // The header background is a ColorDrawable built from the tag's themeColor.
        assertEquals(Color.parseColor("#3F51B5"),
                ((ColorDrawable) activity.findViewById(R.id.course_detail_top_content).getBackground()).getColor());
        assertEquals("开始学习", button.getText().toString());

        AppFixture.click(button);
        assertEquals("学习中", button.getText().toString());
        // The course is found through the user's relation, which proves the add also wrote that
        // relation.
        List<AVObject> courses = AppFixture.find(user.getRelation("studyCourses").getQuery());
        assertEquals(1, courses.size());
        AVObject course = courses.get(0);
        assertEquals(tag.getObjectId(), course.getAVObject("Tag").getObjectId());

        // A subject set, its progress record and one answer history are tied to the course, so the
        // removal has something to delete in each class.
        AVObject set = AppFixture.save("SubjectSet", "name", "基础", "totalNum", 10, "course", tag);
        AppFixture.save("StudySubjectSet", "studyCourse", course, "subjectSet", set, "finishNum", 3);
        AVObject history = AppFixture.save("UserSubjectHistory", "subjectSet", set, "result", true);
        course.getRelation("subjectHistory").add(history);
        // Saving stores the new history relation on the course, so the removal can reach the
        // history through it.
        course.saveInBackground();
        AppFixture.click(button);
        AlertDialog dialog = latestDialog();
        assertEquals("取消课程将导致学习进度丢失，是否继续?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Only the confirm button removes, and the counts of all three classes drop to 0.
        AppFixture.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("开始学习", button.getText().toString());
        assertEquals(0, count("UserStudyCourse"));
        assertEquals(0, count("StudySubjectSet"));
        assertEquals(0, count("UserSubjectHistory"));
    }

    /** Logged out: the add button asks to log in (QQ) first, then adds the course for that user. */
    @Test
    public void loggedOutAddLogsInFirst() {
        CourseDetailActivity activity = open(null);
        TextView button = (TextView) activity.findViewById(R.id.course_detail_add);
        AppFixture.click(button);
        AlertDialog dialog = latestDialog();
        assertEquals("是否立即登录?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        AppFixture.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // No QQ account on the device: the login is cancelled and nothing changes.
        assertEquals(null, AppPrefs.getInstance(activity).getUserInfo());
        assertEquals("开始学习", button.getText().toString());

        // With an account present, confirming logs in and saves the user both locally and as an
        // SsoUser with that openId. The course is then added for that user.
        Tencent.setAccount("open-9", "token-9", "小红", "avatar.png");
        AppFixture.click(button);
        AppFixture.click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        UserBean bean = AppPrefs.getInstance(activity).getUserInfo();
        assertNotNull(bean);
        assertEquals("小红", bean.getUserName());
        AVObject user = AppFixture.find(new AVQuery<AVObject>("SsoUser").whereEqualTo("openId", "open-9")).get(0);
        assertEquals(bean.getObjectId(), user.getObjectId());
        assertEquals(1, AppFixture.find(user.getRelation("studyCourses").getQuery()).size());
        assertEquals("学习中", button.getText().toString());
    }

    /** The button follows the store: a kept course, a cancelled confirmation, changes made elsewhere. */
    @Test
    public void toggleFollowsTheStore() {
        AVObject user = AppFixture.logIn("小明");
        // An existing study course makes the button show the studying label as soon as the screen
        // opens.
        AVObject course = HomeTabTest.study(user, tag);
        CourseDetailActivity activity = open(null);
        TextView button = (TextView) activity.findViewById(R.id.course_detail_add);
        assertEquals("学习中", button.getText().toString());

        AppFixture.click(button);
        // Cancelling the confirmation keeps both the label and the stored course.
        AppFixture.click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("学习中", button.getText().toString());
        assertEquals(1, count("UserStudyCourse"));

        // Removed on another screen: the confirmed removal only resets this screen.
        course.deleteInBackground(null);
        AppFixture.click(button);
        AppFixture.click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("开始学习", button.getText().toString());

        // Added on another screen: the add adopts that course instead of making a second one.
        HomeTabTest.study(user, tag);
        AppFixture.click(button);
        assertEquals("学习中", button.getText().toString());
        // The count stays at 1, so no second course was created.
        assertEquals(1, count("UserStudyCourse"));
    }

    private CourseDetailActivity open(AVObject course) {
        return open(tag, course);
    }

    /** The detail screen as the course list (course null) or the home list opens it. */
    public static CourseDetailActivity open(AVObject tag, AVObject course) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class);
        // The tag extra is always set.
        intent.putExtra("tag_object_flag", tag);
        if (course != null) intent.putExtra("course_object_flag", course);
        CourseDetailActivity activity = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
        // idle lets the screen's store lookups settle before the caller reads the button label.
        AppFixture.idle();
        return activity;
    }

    private static AlertDialog latestDialog() {
        // Tests call this right after the click that opens a dialog, so the latest one is the
        // dialog that click opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static int count(String className) {
        // The value stays -1 if the callback never runs, so a count that never arrives fails the
        // asserts that expect 0 or 1.
        final int[] found = {-1};
        new AVQuery<AVObject>(className).countInBackground(new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                // The error argument is ignored and the count is taken as given.
                found[0] = count;
            }
        });
        // idle lets the background count finish and call back before the value is read.
        AppFixture.idle();
        return found[0];
    }
}
