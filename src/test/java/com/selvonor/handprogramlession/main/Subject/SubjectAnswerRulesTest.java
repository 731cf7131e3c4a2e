package com.selvonor.handprogramlession.main.Subject;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nispok.snackbar.SnackbarManager;
import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.RowState;
import com.selvonor.handprogramlession.main.ArticleContent.CodeRunActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.selvonor.handprogramlession.main.Subject.PracticeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SubjectItemView's answer check, on cards bound as the practice pager binds them. */
@RunWith(RobolectricTestRunner.class)
public class SubjectAnswerRulesTest {

    /** Receives what the cards post, as SubjectActivity does. */
    public static class Posted {
        final List<RowState> states = new ArrayList<>();

        @Subscribe
        public void on(RowState state) {
            states.add(state);
        }
    }

    private Activity activity;
    private final Posted posted = new Posted();

    @Before
    public void setUp() {
        AppFixture.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(posted);
    }

    private SubjectItemView card(String type, String choose, String result, String answer) {
        SubjectItemView card = new SubjectItemView(activity);
        card.bindSubject(AppFixture.save("Subject", "SubjectType", type, "choose", choose, "result", result,
                "Language", "python"), answer);
        activity.setContentView(card);
        return card;
    }

    private static TextView cell(SubjectItemView card, int row, int column) {
        ViewGroup choices = (ViewGroup) card.findViewById(R.id.subject_item_choose_content);
        return (TextView) ((ViewGroup) choices.getChildAt(row)).getChildAt(column);
    }

    private static String option(SubjectItemView card, int index) {
        return cell(card, index, 0).getText().toString();
    }

    /** Taps the options (0 = A) and submit; returns what submit posted, or null. */
    private RowState submit(SubjectItemView card, int... options) {
        for (int option : options) {
            AppFixture.click((View) cell(card, option, 0).getParent());
        }
        int before = posted.states.size();
        AppFixture.click(card.findViewById(R.id.subject_item_submit_btn));
        return posted.states.size() > before ? posted.states.get(before) : null;
    }

    @Test
    public void singleChoiceKeepsOnlyTheLastPick() {
        SubjectItemView card = card("选择题", "A.1[HPL]B.2[HPL]C.3[HPL]D", "B", null);
        assertEquals("单选", text(card, R.id.subject_item_type));
        assertEquals("2", cell(card, 1, 1).getText().toString());
        assertEquals("", cell(card, 3, 1).getText().toString());

        RowState state = submit(card, 0, 2);
        assertFalse(state.isChecked());
        assertEquals("C", state.getText());
        assertEquals("A", option(card, 0));
        assertEquals("X", option(card, 2));
        assertEquals("√", option(card, 1));
        assertEquals("答案：B", text(card, R.id.subject_item_answer));
        assertEquals(View.VISIBLE, card.findViewById(R.id.subject_item_analysis).getVisibility());

        // Once checked, taps change nothing and submit only moves on.
        int color = cell(card, 0, 0).getCurrentTextColor();
        AppFixture.click((View) cell(card, 0, 0).getParent());
        assertEquals(color, cell(card, 0, 0).getCurrentTextColor());
        RowState next = submit(card);
        assertFalse(next.isEnabled());
        assertEquals(-1, next.getIndex());
    }

    @Test
    public void multipleChoiceNeedsExactlyTheRightSet() {
        SubjectItemView card = card("选择题", "A.1[HPL]B.2[HPL]C.3", "A[HPL]C", null);
        assertEquals("多选", text(card, R.id.subject_item_type));
        assertEquals("答案：A,C", text(card, R.id.subject_item_answer));
        RowState state = submit(card, 0, 1, 1, 2);
        assertTrue(state.isChecked());
        assertTrue(state.getText().matches("A\\[HPL\\]C|C\\[HPL\\]A"));

        card = card("选择题", "A.1[HPL]B.2[HPL]C.3", "A[HPL]C", null);
        state = submit(card, 0, 1, 2);
        assertFalse(state.isChecked());
        assertEquals("X", option(card, 1));
        assertEquals(3, state.getText().split("\\[HPL\\]").length);
    }

    @Test
    public void submitNeedsAnAnswerAndCodeRunsOrCounts() {
        assertNull(submit(card("选择题", "A.1[HPL]B.2", "B", null)));
        assertEquals("请点击选择您的答案", SnackbarManager.getCurrentSnackbar().getText().toString());

        SubjectItemView card = card("编程题", null, "print(1)", null);
        AppFixture.click(card.findViewById(R.id.subject_item_code_run_btn));
        assertNull(submit(card));
        assertEquals("请输入您的答案", SnackbarManager.getCurrentSnackbar().getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) card.findViewById(R.id.subject_code_edit_content)).setText("print(2)");
        AppFixture.click(card.findViewById(R.id.subject_item_code_run_btn));
        Intent run = shadowOf(activity).getNextStartedActivity();
        assertEquals(CodeRunActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("print(2)", run.getStringExtra("run_code_string"));
        assertEquals("python", run.getStringExtra("run_code_language"));
        RowState state = submit(card);
        assertTrue(state.isChecked());
        assertEquals("print(2)", state.getText());
    }

    /** A card bound again to a subject with no saved answer starts unanswered. */
    @Test
    public void reboundCardStartsUnanswered() {
        SubjectItemView card = card("选择题", "A.1[HPL]B.2", "B", "A");
        card.bindSubject(AppFixture.save("Subject", "SubjectType", "选择题", "choose", "A.1[HPL]B.2", "result", "A"), null);
        assertEquals("提交答案", text(card, R.id.subject_item_submit_btn));
        assertEquals(View.GONE, card.findViewById(R.id.subject_item_analysis).getVisibility());
        assertTrue(submit(card, 0).isChecked());
    }

    @Test
    public void savedAnswerIsShownCheckedWithoutPosting() {
        SubjectItemView card = card("选择题", "A.1[HPL]B.2[HPL]C.3", "A[HPL]C", "A[HPL]B");
        assertTrue(posted.states.isEmpty());
        assertEquals("下一题", text(card, R.id.subject_item_submit_btn));
        assertEquals("√", option(card, 0));
        assertEquals("X", option(card, 1));
        assertEquals("√", option(card, 2));
        assertFalse(submit(card).isEnabled());

        card = card("编程题", null, null, "print(3)");
        assertEquals("print(3)", text(card, R.id.subject_code_edit_content));
        assertFalse(submit(card).isEnabled());
    }
}
