/*
 * Robolectric tests cover comments on a practice subject, reached from the subject practice screen
 * and shown in ArticleCommentActivity. setUp logs a user in and saves a study course, a subject
 * set, one choice subject with CommentsCount 9, and the record tying the set to the course.
 * Helpers shared with ArticleCommentTest open the comment screen, read rows, long-press rows, send
 * text and read stored values. The main test follows paging, a reply and a delete, and checks that
 * the stored records, the subject's stored count and the practice screen's label stay in step.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.main.Subject.SubjectActivity;
import com.selvonor.handprogramlession.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.selvonor.handprogramlession.main.ArticleContent.ArticleCommentTest.find;
import static com.selvonor.handprogramlession.main.ArticleContent.ArticleCommentTest.list;
import static com.selvonor.handprogramlession.main.ArticleContent.ArticleCommentTest.longPress;
import static com.selvonor.handprogramlession.main.ArticleContent.ArticleCommentTest.rows;
import static com.selvonor.handprogramlession.main.ArticleContent.ArticleCommentTest.send;
import static com.selvonor.handprogramlession.main.ArticleContent.ArticleCommentTest.stored;
import static com.selvonor.handprogramlession.main.ArticleContent.ArticleCommentTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubjectCommentTest {

    private AVObject user, course, set, subject;

    @Before
    public void setUp() {
        AppFixture.reset();
        user = AppFixture.logIn("小明");
        course = AppFixture.save("UserStudyCourse", "userInfo", user);
        set = AppFixture.save("SubjectSet", "name", "基础");
        // CommentsCount starts at 9 to match the nine comments the first test saves.
        subject = AppFixture.save("Subject", "subjectSet", set, "title", "1+1=?", "SubjectType", "选择题",
                "choose", "A.1[HPL]B.2", "result", "B", "CommentsCount", 9);
        AppFixture.save("StudySubjectSet", "userInfo", user, "studyCourse", course, "subjectSet", set);
    }

    @Test
    public void practiceOpensSubjectCommentsThatPageSendReplyAndDelete() {
        // Nine comments by the logged-in user are stored on this subject.
        ArticleCommentTest.saveComments("SubjectComment", "subject", subject, 9, user);
        Bundle data = new Bundle();
        // The course and the set are passed as parcelables, the form the practice screen reads
        // them in.
        data.putParcelable("course_object_flag", course);
        data.putParcelable("subject_set_object_flag", set);
        SubjectActivity practice = Robolectric.buildActivity(SubjectActivity.class,
                new Intent(AppUtils.appContext, SubjectActivity.class).putExtras(data)).setup().get();
        AppFixture.idle();
        // Starting the practice shows the subject, whose count label reads the stored 9.
        AppFixture.click(practice.findViewById(R.id.subject_set_start_button));
        TextView count = (TextView) practice.findViewById(R.id.common_comment_num);
        assertEquals("评论:9", count.getText().toString());
        // Tapping the count starts the comment screen, and its intent is then opened through the
        // shared helper.
        AppFixture.click(count);

        ArticleCommentActivity activity = ArticleCommentTest.open(shadowOf(practice).getNextStartedActivity());
        ListView listView = list(activity);
        // The first page holds 8 rows, and scrolling to the end loads the ninth.
        assertEquals(8, listView.getAdapter().getCount());
        assertEquals("评论8", text(rows(listView).get(0), R.id.rticle_comment_List_item_comment));
        ArticleCommentTest.scrollToEnd(listView);
        assertEquals(9, listView.getAdapter().getCount());

        // Long-pressing row 1 and picking the menu's first entry makes the next send a reply to
        // that row's comment.
        AppFixture.click(longPress(rows(listView).get(1)).getChildAt(0));
        send(activity, "谢谢");
        // In the order returned, index 0 is the new reply and index 2 is the comment it answers.
        List<AVObject> stored = find("SubjectComment", null);
        assertEquals(subject.getObjectId(), stored.get(0).getAVObject("subject").getObjectId());
        assertEquals(stored.get(2).getObjectId(), stored.get(0).getAVObject("replyComment").getObjectId());
        assertEquals("[回复]用户7: 评论7", text(rows(listView).get(0), R.id.rticle_comment_List_item_reply_comment));
        // The stored count and the practice screen's label both go from 9 to 10.
        assertEquals(10, stored(subject, "Subject", "CommentsCount"));
        assertEquals("评论:10", count.getText().toString());

        // Row 1 is the user's own comment 8.
        LinearLayout menu = longPress(rows(listView).get(1));
        // The second menu entry deletes the comment, after which the list, the store, the label
        // and the stored count all drop back to 9.
        AppFixture.click(menu.getChildAt(1));
        assertEquals(9, listView.getAdapter().getCount());
        assertEquals(9, find("SubjectComment", null).size());
        assertEquals("评论:9", count.getText().toString());
        assertEquals(9, stored(subject, "Subject", "CommentsCount"));
    }

    @Test
    public void sendWithoutTheSubjectSendsNothing() {
        // comment_type 2 is paired with a subject_id that matches no stored subject.
        ArticleCommentActivity activity = ArticleCommentTest.open(new Intent(AppUtils.appContext, ArticleCommentActivity.class)
                .putExtra("comment_type", 2).putExtra("subject_id", "gone"));
        send(activity, "先说");
        // With no subject found, the send stores nothing.
        assertEquals(0, find("SubjectComment", null).size());
    }
}
