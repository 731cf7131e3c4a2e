/*
 * Robolectric tests of SubjectActivity practice. setUp seeds a logged-in user, a UserStudyCourse
 * and a subject set with two choice subjects and one coding subject. open() starts the activity
 * with the three parcelable extras the subject-set list sends, while saveStudyInfo and saveHistory
 * seed progress records and answer history joined to the course. page, answer, cell and cellColor
 * drive the pager cards and the overview grid, and find/stored from ArticleCommentTest read back
 * what practice saved. The tests cover starting, marking right and wrong answers, reviewing and
 * resetting wrong answers, jumping from the overview, commenting on a subject, stopping on missing
 * data, resuming at the saved page and stepping out with back.
 */
package com.selvonor.handprogramlession.main.Subject;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.nispok.snackbar.SnackbarManager;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.selvonor.handprogramlession.main.ArticleContent.ArticleCommentTest.find;
import static com.selvonor.handprogramlession.main.ArticleContent.ArticleCommentTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /**
     * These are the overview-cell text colours for a right, a wrong and an unanswered subject;
     * cellColor results are compared against them.
     */
    static final int RIGHT = Color.parseColor("#5cb660");
    static final int ERROR = Color.parseColor("#f34235");
    static final int UNDO = Color.parseColor("#9b9a9b");

    AVObject user, course, set, single, multiple;

    @Before
    public void setUp() {
        AppFixture.reset();
        user = AppFixture.logIn("小明");
        course = AppFixture.save("UserStudyCourse", "userInfo", user);
        // chooseSubjectNum 2 is the count the start screen shows as "2题".
        set = AppFixture.save("SubjectSet", "name", "基础", "chooseSubjectNum", 2, "programSubjectNum", 1);
        // Options are joined by "[HPL]". The single-choice subject has result "B", while the
        // multiple-choice subject's result "A[HPL]C" uses the same separator between its correct
        // options.
        single = AppFixture.save("Subject", "subjectSet", set, "title", "1+1=?", "SubjectType", "选择题",
                "choose", "A.1[HPL]B.2[HPL]C.3", "result", "B");
        multiple = AppFixture.save("Subject", "subjectSet", set, "title", "偶数?", "SubjectType", "选择题",
                "choose", "A.2[HPL]B.3[HPL]C.4", "result", "A[HPL]C");
        // A coding subject with no options or result; it is the third and last page.
        AppFixture.save("Subject", "subjectSet", set, "title", "打印hello", "SubjectType", "编程题");
    }

    /** Opens practice as the subject-set list does. */
    SubjectActivity open(AVObject studyInfo) {
        Bundle data = new Bundle();
        data.putParcelable("course_object_flag", course);
        data.putParcelable("subject_set_object_flag", set);
        // studyInfo may be null. Practice then finds the user's record for the set, or creates one
        // when the user starts.
        data.putParcelable("study_subject_info_object_flag", studyInfo);
        Intent intent = new Intent(AppUtils.appContext, SubjectActivity.class).putExtras(data);
        SubjectActivity activity = Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
        AppFixture.idle();
        return activity;
    }

    AVObject saveStudyInfo(int finishNum, int errorNum) {
        return AppFixture.save("StudySubjectSet", "userInfo", user, "studyCourse", course, "subjectSet", set,
                "finishNum", finishNum, "errorNum", errorNum);
    }

    /** Saves an answer as practice keeps it: a history record joined to the course. */
    AVObject saveHistory(AVObject subject, boolean result, String answer) {
        AVObject history = AppFixture.save("UserSubjectHistory", "subjectSet", set, "subject", subject,
                "result", result, "answer", answer);
        // Practice reads answers through the course's subjectHistory relation, so the record is
        // added there and the course is saved; idle waits for that save.
        course.getRelation("subjectHistory").add(history);
        course.saveInBackground();
        AppFixture.idle();
        return history;
    }

    static ViewPager pager(SubjectActivity activity) {
        return (ViewPager) activity.findViewById(R.id.lession_subject_vewpager);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(SubjectActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The pager's card for the subject with this title. */
    static SubjectItemView page(SubjectActivity activity, String title) {
        ViewPager pager = pager(activity);
        // Only pages the ViewPager currently holds as children are searched, so the card must be
        // near the current item.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (title.equals(text(pager.getChildAt(i), R.id.subject_item_title))) {
                return (SubjectItemView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + title);
    }

    /** Taps the given options (0 = A), then the submit button. */
    static void answer(SubjectItemView page, int... options) {
        for (int option : options) {
            // Options are counted among the children of the choose container: 0 is A and 2 is C.
            AppFixture.click(((ViewGroup) page.findViewById(R.id.subject_item_choose_content)).getChildAt(option));
        }
        AppFixture.click(page.findViewById(R.id.subject_item_submit_btn));
    }

    /** The overview cell for a position, built and bound by the grid's adapter. */
    static View cell(SubjectActivity activity, int position) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.lession_subject_list_view);
        // Creating and binding a holder directly lets any position be checked, even while the grid
        // is hidden or the cell is not laid out.
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    static int cellColor(SubjectActivity activity, int position) {
        return ((TextView) cell(activity, position).findViewById(R.id.subject_all_item)).getCurrentTextColor();
    }

    static void click(SubjectActivity activity, int id) {
        AppFixture.click(activity.findViewById(id));
    }

    @Test
    public void startsAndAnswersRightAndWrong() {
        SubjectActivity activity = open(null);
        // Before any start, the start button reads "开始答题" and the wrong-answer button is hidden.
        assertEquals("开始答题", text(activity, R.id.subject_set_start_button));
        assertEquals(View.GONE, activity.findViewById(R.id.subject_set_error_button).getVisibility());
        assertEquals("2题", text(activity, R.id.subject_set_choose_num_view));

        click(activity, R.id.subject_set_start_button);
        // Starting without study info creates a StudySubjectSet owned by the logged-in user and
        // shows the reset button.
        AVObject studyInfo = find("StudySubjectSet", null).get(0);
        assertEquals(user.getObjectId(), studyInfo.getAVObject("userInfo").getObjectId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subject_set_reset_button).getVisibility());
        // The progress label reads as current page over subject count: page 1 of 3.
        assertEquals("1/3", text(activity, R.id.lession_subject_progress));

        SubjectItemView first = page(activity, "1+1=?");
        // Option 1 is B, the right answer, so the button turns into "下一题" and a history record
        // with result true and answer "B" is saved.
        answer(first, 1);
        assertEquals("下一题", text(first, R.id.subject_item_submit_btn));
        List<AVObject> history = find("UserSubjectHistory", null);
        assertEquals(1, history.size());
        assertTrue(history.get(0).getBoolean("result"));
        assertEquals("B", history.get(0).getString("answer"));
        assertEquals(RIGHT, cellColor(activity, 0));
        assertEquals(UNDO, cellColor(activity, 1));
        // One answered, none wrong: finishNum 1 and errorNum 0.
        assertEquals(1, stored(studyInfo, "StudySubjectSet", "finishNum"));
        assertEquals(0, stored(studyInfo, "StudySubjectSet", "errorNum"));

        // The same button, now "下一题", moves on to page 2.
        AppFixture.click(first.findViewById(R.id.subject_item_submit_btn));
        assertEquals("2/3", text(activity, R.id.lession_subject_progress));
        // Picking only A does not match "A[HPL]C", so the answer is wrong: finishNum becomes 2,
        // errorNum 1 and cell 1 turns red.
        answer(page(activity, "偶数?"), 0);
        history = find("UserSubjectHistory", null);
        assertEquals(false, history.get(1).getBoolean("result"));
        assertEquals("A", history.get(1).getString("answer"));
        assertEquals(ERROR, cellColor(activity, 1));
        assertEquals(2, stored(studyInfo, "StudySubjectSet", "finishNum"));
        assertEquals(1, stored(studyInfo, "StudySubjectSet", "errorNum"));
    }

    @Test
    public void reviewsWrongAnswersAndResets() {
        AVObject studyInfo = saveStudyInfo(2, 1);
        AVObject right = saveHistory(single, true, "B");
        AVObject wrong = saveHistory(multiple, false, "A");
        // Opened without study info: practice finds the user's record for the set itself.
        SubjectActivity activity = open(null);
        // The wrong-answer review holds only the one wrongly answered subject, hence "1/1".
        click(activity, R.id.subject_set_error_button);
        assertEquals("1/1", text(activity, R.id.lession_subject_progress));
        // Choosing A and C matches the result, so the review grid marks its cell 0 as right.
        answer(page(activity, "偶数?"), 0, 2);
        assertEquals(RIGHT, cellColor(activity, 0));
        // Review rewrites the existing history record instead of adding one, so its result is true
        // and there are still 2 records.
        AVObject reviewed = find("UserSubjectHistory", wrong.getObjectId()).get(0);
        assertTrue(reviewed.getBoolean("result"));
        assertEquals(2, find("UserSubjectHistory", null).size());
        assertEquals(2, stored(studyInfo, "StudySubjectSet", "finishNum"));
        // errorNum drops to 0 while finishNum stays at 2.
        assertEquals(0, stored(studyInfo, "StudySubjectSet", "errorNum"));

        // Back leaves the review for the start screen, where the reset button is reachable.
        activity.onBackPressed();
        click(activity, R.id.subject_set_reset_button);
        // Confirming the reset deletes every history record and the StudySubjectSet, so the start
        // screen returns with its reset button hidden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        assertEquals(0, find("UserSubjectHistory", null).size());
        assertEquals(0, find("UserSubjectHistory", right.getObjectId()).size());
        assertEquals(0, find("StudySubjectSet", null).size());
        assertEquals("开始答题", text(activity, R.id.subject_set_start_button));
        assertEquals(View.GONE, activity.findViewById(R.id.subject_set_reset_button).getVisibility());
    }

    @Test
    public void jumpsFromOverviewAndCommentsOnSubject() {
        SubjectActivity activity = open(saveStudyInfo(0, 0));
        click(activity, R.id.subject_set_start_button);
        // The menu item shows the overview grid over the pager.
        shadowOf(activity).clickMenuItem(R.id.menu_item_lession_subject_list);
        View grid = activity.findViewById(R.id.lession_subject_list_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Tapping cell 2 jumps the pager to item 2 ("3/3") and hides the grid again.
        AppFixture.click(cell(activity, 2).findViewById(R.id.subject_all_item_content));
        assertEquals(2, pager(activity).getCurrentItem());
        assertEquals("3/3", text(activity, R.id.lession_subject_progress));
        assertEquals(View.GONE, grid.getVisibility());

        ((EditText) activity.findViewById(R.id.common_send_comment_edit)).setText("不会写");
        // The comment is sent while the coding subject is shown, so it attaches to that subject
        // and raises its CommentsCount to 1.
        click(activity, R.id.common_comment_send_btn);
        AVObject code = find("SubjectComment", null).get(0).getAVObject("subject");
        assertEquals("打印hello", find("Subject", code.getObjectId()).get(0).getString("title"));
        assertEquals(1, stored(code, "Subject", "CommentsCount"));
        // The count now shows; SubjectCommentTest opens the comments from it.
        assertEquals("评论:1", text(activity, R.id.common_comment_num));
    }

    // Rules: what stops practice, where it resumes, how back steps out.

    private static String snackbar() {
        return SnackbarManager.getCurrentSnackbar().getText().toString();
    }

    private void setPosition(int position) {
        // The saved page is stored in AppPrefs, keyed by the set's object id, and is where
        // practice resumes.
        AppPrefs.getInstance(AppUtils.appContext).setLastAllSubjectSetPosition(set.getObjectId(), position);
    }

    @Test
    public void stopsWithoutSetLoginSubjectsOrWrongAnswers() {
        // Only the course is passed, with no set, so the activity finishes at once and shows the
        // data-error snackbar.
        Bundle extras = new Bundle();
        extras.putParcelable("course_object_flag", course);
        SubjectActivity activity = Robolectric.buildActivity(SubjectActivity.class,
                new Intent(AppUtils.appContext, SubjectActivity.class).putExtras(extras)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("数据异常!请退出后重新进入", snackbar());

        activity = open(saveStudyInfo(0, 0));
        // With no wrong answers the review refuses with a snackbar and the start screen stays
        // visible.
        click(activity, R.id.subject_set_error_button);
        assertEquals("您暂时没有错题", snackbar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subject_set_content_view).getVisibility());

        // A set with no subjects: starting shows "暂时没有题目" and finishes the activity.
        set = AppFixture.save("SubjectSet", "name", "空");
        activity = open(saveStudyInfo(0, 0));
        click(activity, R.id.subject_set_start_button);
        assertEquals("暂时没有题目", snackbar());
        assertTrue(activity.isFinishing());

        // With no stored user, starting fails with a snackbar and creates no StudySubjectSet; the
        // 2 records found are the ones the two earlier saveStudyInfo calls made.
        AppPrefs.getInstance(AppUtils.appContext).setUserInfo(null);
        activity = open(null);
        click(activity, R.id.subject_set_start_button);
        assertEquals("数据异常,请返回上一页重新进入!", snackbar());
        assertEquals(2, find("StudySubjectSet", null).size());
    }

    @Test
    public void resumesAtTheSavedPageWithSavedAnswers() {
        // One right answer for the first subject is already in the course history.
        saveHistory(single, true, "B");
        AVObject studyInfo = saveStudyInfo(1, 0);
        SubjectActivity activity = open(studyInfo);
        click(activity, R.id.subject_set_start_button);
        // The saved history marks cell 0 right as soon as practice starts.
        assertEquals(RIGHT, cellColor(activity, 0));
        // The saved answer is shown, so submit moves on.
        AppFixture.click(page(activity, "1+1=?").findViewById(R.id.subject_item_submit_btn));
        // Back from the pager while on page index 1 saves 1 as the position for this set.
        activity.onBackPressed();
        assertEquals(1, AppPrefs.getInstance(activity).getLastAllSubjectSetPosition(set.getObjectId()));

        activity = open(studyInfo);
        click(activity, R.id.subject_set_start_button);
        // Reopening resumes at index 1, shown as "2/3".
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("2/3", text(activity, R.id.lession_subject_progress));

        // Index 3 lies past the last index of 2 for three subjects, so practice starts over at the
        // first page, "1/3".
        setPosition(3);
        activity = open(studyInfo);
        click(activity, R.id.subject_set_start_button);
        assertEquals("1/3", text(activity, R.id.lession_subject_progress));

        // Left from the start screen before any subject loaded: the saved page stays.
        setPosition(2);
        // Reuses the last intent and destroys the activity straight from the start screen, before
        // any subject loaded.
        Robolectric.buildActivity(SubjectActivity.class, activity.getIntent()).setup().destroy();
        assertEquals(2, AppPrefs.getInstance(activity).getLastAllSubjectSetPosition(set.getObjectId()));
    }

    /** Answers stay marked when the course holds more history records than a query's default 100. */
    @Test
    public void marksAnswersBeyondAHundredRecords() {
        // One hundred wrong records, plus the right one saveHistory adds, give 101 records, more
        // than a query returns by default. The right answer for the first subject must still be
        // found.
        for (int i = 0; i < 100; i++) {
            // These relation additions are saved together by the course save inside saveHistory.
            course.getRelation("subjectHistory").add(AppFixture.save("UserSubjectHistory", "subjectSet", set,
                    "subject", multiple, "result", false, "answer", "A"));
        }
        saveHistory(single, true, "B");
        SubjectActivity activity = open(saveStudyInfo(2, 1));
        click(activity, R.id.subject_set_start_button);
        assertEquals(RIGHT, cellColor(activity, 0));
    }

    @Test
    public void nextAfterLastPageOpensOverviewAndBackStepsOut() {
        // Starts on index 2, the last page, which is the coding subject.
        setPosition(2);
        SubjectActivity activity = open(saveStudyInfo(0, 0));
        click(activity, R.id.subject_set_start_button);
        SubjectItemView last = page(activity, "打印hello");
        ((EditText) last.findViewById(R.id.subject_code_edit_content)).setText("print('hello')");
        // The first tap submits the code and the second, now "next", on the last page opens the
        // overview grid instead of moving on.
        AppFixture.click(last.findViewById(R.id.subject_item_submit_btn));
        AppFixture.click(last.findViewById(R.id.subject_item_submit_btn));
        View grid = activity.findViewById(R.id.lession_subject_list_view);
        assertEquals(View.VISIBLE, grid.getVisibility());

        // Back steps out one layer at a time: first it closes the grid, then it returns from the
        // pager to the start screen, then it finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, grid.getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subject_set_content_view).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
