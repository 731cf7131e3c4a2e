/*
 * Robolectric tests of the subject-set tab on the course detail screen. Each test starts from a
 * reset fixture store holding a subject tag, a logged-in user and two subject sets of the tag,
 * then opens CourseDetailActivity through CourseDetailTest.open. row() finds the tappable cell of
 * a set and texts() collects every string in the tab. Together they check the progress labels
 * built from StudySubjectSet records, the extras of the practice intent, the start-course dialog
 * for a course not yet added, event-driven progress updates and the clearing of progress when the
 * course is removed.
 */
package com.selvonor.handprogramlession.main.CourseDetail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.NamedObject;
import com.selvonor.handprogramlession.main.Subject.SubjectActivity;
import com.selvonor.handprogramlession.main.mylession.HomeTabTest;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubjectSetTest {

    private AVObject tag;
    private AVObject user;
    private AVObject basics;

    @Before
    public void setUp() {
        // Reset comes first so records saved by earlier tests cannot show up as extra sets or
        // extra progress here.
        AppFixture.reset();
        tag = AppFixture.save("Tag_2", "name", "Java", "themeColor", "#3F51B5", "IsSubject", true);
        user = AppFixture.logIn("小明");
        // Kept in a field because tests attach progress to this set and expect its id in the
        // practice intent. The second set (total 8) never gets progress, so it shows 0/8 and the
        // start prompt.
        basics = AppFixture.save("SubjectSet", "name", "基础", "totalNum", 10, "course", tag);
        AppFixture.save("SubjectSet", "name", "进阶", "totalNum", 8, "course", tag);
    }

    /** Job 5: the course's subject sets with their progress; a tap opens practice on that set. */
    @Test
    public void showsProgressAndOpensPractice() {
        // Records that the user studies the tag and returns that course record, which is then
        // passed to the screen.
        AVObject course = study();
        AVObject info = AppFixture.save("StudySubjectSet", "studyCourse", course, "subjectSet", basics,
                "finishNum", 4, "errorNum", 2);
        CourseDetailActivity activity = open(course);
        List<String> texts = texts(activity);
        // finishNum 4 over totalNum 10 gives "完成: 4/10", errorNum 2 gives "错题: 2题", and a set with
        // progress that is not yet full is labelled "在学".
        assertTrue(texts.contains("完成: 4/10") && texts.contains("错题: 2题") && texts.contains("在学"));
        // The second set has no StudySubjectSet record, so it counts 0 over its total of 8 and
        // shows the prompt instead of a status.
        assertTrue(texts.contains("完成: 0/8") && texts.contains("快开始答题吧~"));

        // row() climbs to the item root, so the click lands on the view that carries the tap
        // listener rather than on the name label.
        AppFixture.click(row(activity, "基础"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), intent.getComponent().getClassName());
        // The three records travel as parcelable AVObjects, so they are compared by object id
        // rather than by instance.
        assertEquals(basics.getObjectId(), idOf(intent, "subject_set_object_flag"));
        assertEquals(course.getObjectId(), idOf(intent, "course_object_flag"));
        assertEquals(info.getObjectId(), idOf(intent, "study_subject_info_object_flag"));
        // Building practice from this exact intent proves that the extras alone let
        // SubjectActivity start without finishing and take the set name as its title.
        SubjectActivity practice = Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
        AppFixture.idle();
        assertFalse(practice.isFinishing());
        assertEquals("基础", practice.getSupportActionBar().getTitle().toString());
    }

    /** A course not yet started: a tap offers to start it, and after 好的 the tap opens practice. */
    @Test
    public void tapOffersToStartCourse() {
        // A null course means the user has not added the course yet.
        CourseDetailActivity activity = open(null);
        AppFixture.click(row(activity, "基础"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否开始学习该课程", shadowOf(dialog).getMessage().toString());
        // Nothing is started until the dialog is confirmed.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AppFixture.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming adds exactly one course to the user's studyCourses relation and switches the
        // add button to "学习中".
        assertEquals(1, AppFixture.find(user.getRelation("studyCourses").getQuery()).size());
        assertEquals("学习中", ((TextView) activity.findViewById(R.id.course_detail_add)).getText().toString());

        // The tab now knows the course, so the same tap goes straight to practice without the
        // dialog.
        AppFixture.click(row(activity, "基础"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** Recreated (e.g. turned) before the course is added: the restored tab learns of the course. */
    @Test
    public void addAfterRecreationReachesRestoredTab() {
        // Opened with only the tag extra, so the course is not added yet.
        ActivityController<CourseDetailActivity> controller = Robolectric.buildActivity(CourseDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class).putExtra("tag_object_flag", tag)).setup();
        AppFixture.idle();
        // recreate() rebuilds the activity, and the fragment manager restores the tab. If the
        // restored tab missed the add event, the tap below would show the start dialog again and
        // getNextStartedActivity would return null.
        CourseDetailActivity activity = controller.recreate().get();
        AppFixture.idle();
        AppFixture.click(activity.findViewById(R.id.course_detail_add));
        AppFixture.click(row(activity, "基础"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * "完成" only when every subject is done; a started set (counts -1) shows 0; progress sent
     * from practice shows at once; removing the course clears the progress.
     */
    @Test
    public void progressRules() {
        AVObject course = study();
        // finishNum equals totalNum 10, so this set shows the "完成" status.
        AppFixture.save("StudySubjectSet", "studyCourse", course, "subjectSet", basics,
                "finishNum", 10, "errorNum", 0);
        AVObject advanced = AppFixture.save("SubjectSet", "name", "高级", "totalNum", 5, "course", tag);
        // Counts of -1 mark a set that has been started but not answered; the tab must show them
        // as 0, giving 0/5 and 0 wrong answers.
        AVObject started = AppFixture.save("StudySubjectSet", "studyCourse", course, "subjectSet", advanced,
                "finishNum", -1, "errorNum", -1);
        CourseDetailActivity activity = open(course);
        List<String> texts = texts(activity);
        assertTrue(texts.contains("完成: 10/10") && texts.contains("完成"));
        assertTrue(texts.contains("完成: 0/5") && texts.contains("错题: 0题") && texts.contains("在学"));

        // The changed record is never saved. The "3/5" that follows can therefore only come from
        // the NamedObject event, which is keyed by the set's id so the tab can pick the matching
        // row.
        started.put("finishNum", 3);
        EventBus.getDefault().post(new NamedObject(advanced.getObjectId(), started));
        AppFixture.idle();
        assertTrue(texts(activity).contains("完成: 3/5"));

        // On a studied course the add button asks for confirmation through a support AlertDialog,
        // hence ShadowDialog rather than ShadowAlertDialog; confirming removes the course.
        AppFixture.click(activity.findViewById(R.id.course_detail_add));
        AppFixture.click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE));
        texts = texts(activity);
        // With the course gone both sets fall back to 0 over their totals, and no set is labelled
        // "在学".
        assertTrue(texts.contains("完成: 0/10") && texts.contains("完成: 0/5"));
        assertFalse(texts.contains("在学"));
    }

    private AVObject study() {
        return HomeTabTest.study(user, tag);
    }

    private CourseDetailActivity open(AVObject course) {
        return CourseDetailTest.open(tag, course);
    }

    /**
     * The parcelable extra comes back as an AVObject, so its object id is read for comparison.
     */
    private static String idOf(Intent intent, String key) {
        return ((AVObject) intent.getParcelableExtra(key)).getObjectId();
    }

    /** The tappable cell of the subject set with this name. */
    private static View row(CourseDetailActivity activity, String name) {
        // findText locates the label carrying the set name, and the loop walks up the parents
        // until it reaches the item content view.
        View view = AppFixture.findText(activity.findViewById(R.id.subject_set_fragment_content), name);
        while (view.getId() != R.id.subject_set_item_content_view) view = (View) view.getParent();
        return view;
    }

    private static List<String> texts(CourseDetailActivity activity) {
        // Gathers every text under the tab's content, so assertions test membership and not order
        // or position.
        return AppFixture.texts(activity.findViewById(R.id.subject_set_fragment_content));
    }
}
