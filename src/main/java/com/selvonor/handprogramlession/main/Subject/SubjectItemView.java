/*
 * Shows one quiz question from an AVObject as a scrollable card: either a choice question with
 * lettered option rows, or a code question with an editor and a run button. bindSubject resets the
 * card, reads the "[HPL]"-separated correct answers and choices, builds the option rows and then
 * restoreAnswer replays any saved answer. Option taps fill selectedAnswers, and the submit button
 * grades through submitAnswer, which styles the options, switches the card to its answered state
 * and posts a RowState on the default EventBus with the joined answer and whether it was correct.
 * Once the answer is shown, a further submit tap posts a default RowState instead.
 */
package com.selvonor.handprogramlession.main.Subject;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.RowState;
import com.selvonor.handprogramlession.main.ArticleContent.CodeRunActivity;
import com.selvonor.handprogramlession.util.ToastUtils;
import com.selvonor.handprogramlession.view.CommonButton;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SubjectItemView extends ScrollView {

    /**
     * Row i of buildChoices gets OPTION_LABELS[i], and these letters are the keys of
     * selectedAnswers, correctAnswers and optionViews, so stored "result" and saved answers must
     * use the same letters.
     */
    private static final String[] OPTION_LABELS = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", };

    private TextView titleView, analysisView;
    private CircleTextView lastSelectedView;
    private EditText answerEdit, codeEdit;
    private CommonButton runButton, submitButton;
    private LinearLayout choiceContainer;
    private TagTextView typeView;
    private AVObject subject;

    /**
     * Used as a set: every put stores the label as both key and value, and the same holds for
     * correctAnswers.
     */
    private HashMap<String, String> selectedAnswers;
    /**
     * The most recently tapped row, with lastSelectedView, lets a single-answer question deselect
     * its previous pick.
     */
    private String lastSelectedKey;
    /**
     * True once graded; option taps are then ignored and a submit tap posts a default RowState
     * instead of grading again.
     */
    boolean isAnswerShown = false;
    private HashMap<String, String> correctAnswers;
    /**
     * Filled by buildChoices and read by grading and restoreAnswer to restyle a row by its letter.
     */
    private HashMap<String, CircleTextView> optionViews;

    private int choiceTextSize;
    private int choiceTextColor;
    private int choiceHeadSize;
    private int choiceItemMargin;
    private int choiceItemPaddingLeft;

    public SubjectItemView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Must run before bindSubject, which relies on these maps and views; the dimension and colour
     * values are read once here for every later buildChoices call.
     */
    private void initViews() {
        selectedAnswers = new HashMap<>();
        correctAnswers = new HashMap<>();
        optionViews = new HashMap<>();

        inflate(getContext(), R.layout.subject_item_view, this);
        titleView = (TextView) findViewById(R.id.subject_item_title);
        typeView = (TagTextView) findViewById(R.id.subject_item_type);
        choiceContainer = (LinearLayout) findViewById(R.id.subject_item_choose_content);

        codeEdit = (EditText) findViewById(R.id.subject_code_edit_content);

        runButton = (CommonButton) findViewById(R.id.subject_item_code_run_btn);
        runButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The run tap reads subject, so it needs a prior bindSubject; it passes the code
                // and the subject's "Language" to CodeRunActivity.
                String code = codeEdit.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.showToast(getContext(), "请输入您的答案");
                    // Both focusable flags are set first because requestFocus does nothing on a
                    // view that is not focusable.
                    codeEdit.setFocusable(true);
                    codeEdit.setFocusableInTouchMode(true);
                    codeEdit.requestFocus();
                    return;
                }
                Intent intent = new Intent(getContext(), CodeRunActivity.class);
                intent.putExtra("run_code_string", code);
                intent.putExtra("run_code_language", subject.getString("Language"));
                getContext().startActivity(intent);
            }
        });

        submitButton = (CommonButton) findViewById(R.id.subject_item_submit_btn);
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation comes before the answered check, so even after grading an empty code
                // editor shows the toast rather than moving on.
                if (isChoiceQuestion && selectedAnswers.isEmpty()) {
                    ToastUtils.showToast(getContext(), "请点击选择您的答案");
                    return;
                }

                if (!isChoiceQuestion && TextUtils.isEmpty(codeEdit.getText().toString())) {
                    ToastUtils.showToast(getContext(), "请输入您的答案");
                    codeEdit.setFocusable(true);
                    codeEdit.setFocusableInTouchMode(true);
                    codeEdit.requestFocus();
                    return;
                }

                // At this point the button shows the next-question label set by
                // showNextQuestionState.
                if (isAnswerShown) {
                    EventBus.getDefault().post(new RowState());
                    return;
                }

                submitAnswer(true);
            }
        });
        analysisView = (TextView) findViewById(R.id.subject_item_analysis);
        answerEdit = (EditText) findViewById(R.id.subject_item_answer);

        choiceTextSize = getResources().getDimensionPixelSize(R.dimen.lession_subject_choose_text_size);
        choiceTextColor = ContextCompat.getColor(getContext(), R.color.lession_subject_choose_text_color);
        choiceHeadSize = getResources().getDimensionPixelSize(R.dimen.lession_subject_choose_head_size);
        choiceItemMargin = getResources().getDimensionPixelOffset(R.dimen.lession_subject_choose_item_margin);
        choiceItemPaddingLeft = getResources().getDimensionPixelOffset(R.dimen.lession_subject_choose_item_padding_left);
    }

    /**
     * Reveals the analysis and correct-answer text and relabels the button; the isAnswerShown flag
     * also locks option taps.
     */
    private void showNextQuestionState() {
        submitButton.setText("下一题");
        isAnswerShown = true;
        analysisView.setVisibility(VISIBLE);
        answerEdit.setVisibility(VISIBLE);
    }

    /**
     * Example with correct {A,C} and selected {A,B}: A gets "√", C gets the isChooseRight style, B
     * gets isChooseError, the text is A and B joined by "[HPL]" in map order, and the result is
     * wrong. Selecting only {A} has no wrong pick but differs in size, so it is also wrong. A code
     * question always counts as correct and its text is the editor content.
     */
    private void submitAnswer(boolean isSubmit) {
        boolean isCorrect = false;

        showNextQuestionState();

        StringBuilder stringBuilder = new StringBuilder();

        if (isChoiceQuestion) {
            // First pass: every correct option is marked, with "√" if it was picked or the
            // right-answer style if it was missed.
            for (Map.Entry<String, String> entry : correctAnswers.entrySet()) {
                String value = entry.getKey();
                CircleTextView view = optionViews.get(value);
                if (view != null) {
                    if (selectedAnswers.containsKey(value)) {
                        view.setText("√");
                    } else {
                        view.setCircleStyle(CircleTextView.CircleStyle.isChooseRight);
                    }
                }
            }

            // Second pass: wrong picks get the error style while every pick is joined into the
            // text to report.
            Iterator<Map.Entry<String, String>> iterator = selectedAnswers.entrySet().iterator();
            boolean allCorrect = true;
            while (iterator.hasNext()) {
                String value = iterator.next().getKey();
                CircleTextView view = optionViews.get(value);
                if (!correctAnswers.containsKey(value)) {
                    if (view != null) {
                        view.setCircleStyle(CircleTextView.CircleStyle.isChooseError);
                    }
                    allCorrect = false;
                }
                stringBuilder.append(value);
                if (iterator.hasNext()) {
                    stringBuilder.append("[HPL]");
                }
            }

            // Both maps are sets, so equal size with no wrong pick means the selection equals the
            // correct set exactly.
            if (selectedAnswers.size() == correctAnswers.size() && allCorrect) {
                isCorrect = true;
            }
        } else {
            stringBuilder.append(codeEdit.getText().toString());
            isCorrect = true;
        }


        // Restoring passes false, so a saved answer is shown graded without being reported again.
        if (isSubmit) {
            RowState state = new RowState();
            state.setEnabled(true);
            state.setObject(subject);
            state.setText(stringBuilder.toString());
            state.setChecked(isCorrect);
            EventBus.getDefault().post(state);
        }
    }


    /**
     * Set on each bind from "SubjectType"; it gates validation, grading, option building and
     * restore.
     */
    boolean isChoiceQuestion;

    /**
     * rowState is a saved answer in the format submitAnswer posts (letters joined by "[HPL]", or
     * code text); empty means unanswered. The view can be rebound, so all maps, the editor and the
     * visibilities are reset first.
     */
    public void bindSubject(AVObject object, String rowState) {
        correctAnswers.clear();
        selectedAnswers.clear();
        optionViews.clear();
        // Back to the unanswered card; restoreAnswer shows a saved answer again.
        isAnswerShown = false;
        submitButton.setText("提交答案");
        analysisView.setVisibility(GONE);
        answerEdit.setVisibility(GONE);
        codeEdit.setText("");

        subject = object;
        titleView.setText(object.getString("title"));
        analysisView.setText("解析：" + object.getString("analysis"));
        // "A[HPL]C" fills correctAnswers with A and C and is displayed as "A,C".
        String rawAnswer = object.getString("result");
        if (!TextUtils.isEmpty(rawAnswer)) {
            String[] tempAnswer = rawAnswer.split("\\[HPL\\]");
            for (int i = 0; i < tempAnswer.length; i++) {
                correctAnswers.put(tempAnswer[i], tempAnswer[i]);
            }
            rawAnswer = rawAnswer.replaceAll("\\[HPL\\]", ",");
        }
        answerEdit.setText("答案：" + rawAnswer);
        String type = object.getString("SubjectType");
        typeView.setText(type);
        if ("选择题".equals(type)) {
            codeEdit.setVisibility(GONE);
            runButton.setVisibility(GONE);
            isChoiceQuestion = true;
            // The count of correct letters decides the tag and also whether option taps replace or
            // toggle a selection.
            if (correctAnswers.size() > 1) {
                typeView.setText("多选");
            } else {
                typeView.setText("单选");
            }
        } else {
            isChoiceQuestion = false;
            codeEdit.setVisibility(VISIBLE);
            runButton.setVisibility(VISIBLE);
        }

        // Options must exist before restoreAnswer, which looks up their views by letter.
        buildChoices(object.getString("choose"));
        restoreAnswer(rowState);
    }

    /**
     * Reselects and styles the saved letters, or refills the editor, then grades without posting.
     */
    private void restoreAnswer(String rowState) {
        if (!TextUtils.isEmpty(rowState)) {
            if (isChoiceQuestion) {
                String[] tempAnswers = rowState.split("\\[HPL\\]");
                for (int i = 0; i < tempAnswers.length; i++) {
                    String key = tempAnswers[i];
                    selectedAnswers.put(key, key);
                    CircleTextView view = optionViews.get(key);
                    if (view != null) {
                        view.setCircleStyle(CircleTextView.CircleStyle.isChooseSelect);
                    }
                }
            } else {
                codeEdit.setText(rowState);
            }
            submitAnswer(false);
        }
    }

    /**
     * Each "[HPL]"-separated choice becomes a row of a lettered circle and its text; if the
     * question is not a choice question or has no choices, the container is just emptied.
     */
    private void buildChoices(String choices) {
        choiceContainer.removeAllViews();
        if (isChoiceQuestion && !TextUtils.isEmpty(choices)) {
            codeEdit.setVisibility(GONE);
            String[] rawChoices = choices.split("\\[HPL\\]");
            for (int i = 0; i < rawChoices.length; i++) {
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                final CircleTextView optionView = new CircleTextView(getContext());
                final String label = OPTION_LABELS[i];
                optionViews.put(label, optionView);
                layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAnswerShown) {
                            return;
                        }
                        // One correct answer gives radio behaviour, replacing the previous pick;
                        // more than one gives checkbox behaviour, toggling this letter.
                        if (correctAnswers.size() == 1) {
                            if (selectedAnswers.size() > 0) {
                                selectedAnswers.remove(lastSelectedKey);
                                lastSelectedView.setCircleStyle(CircleTextView.CircleStyle.isChooseNormal);
                            }
                            selectedAnswers.put(label, label);
                            optionView.setCircleStyle(CircleTextView.CircleStyle.isChooseSelect);
                        } else {
                            if (selectedAnswers.containsKey(label)) {
                                selectedAnswers.remove(label);
                                optionView.setCircleStyle(CircleTextView.CircleStyle.isChooseNormal);
                            } else {
                                selectedAnswers.put(label, label);
                                optionView.setCircleStyle(CircleTextView.CircleStyle.isChooseSelect);
                            }
                        }
                        lastSelectedKey = label;
                        lastSelectedView = optionView;
                    }
                });
                optionView.setText(label);
                LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(choiceHeadSize, choiceHeadSize);
                layout.addView(optionView, optionParams);

                TextView choiceView = new TextView(getContext());
                choiceView.setPadding(choiceItemPaddingLeft, 0, 0, 0);
                choiceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, choiceTextSize);
                choiceView.setTextColor(choiceTextColor);
                // The first two characters of the trimmed choice are dropped, so "A.foo" shows
                // "foo"; a choice of two characters or fewer leaves the text empty.
                if (!TextUtils.isEmpty(rawChoices[i].trim()) && rawChoices[i].trim().length() > 2) {
                    choiceView.setText(rawChoices[i].trim().substring(2));
                }
                layout.addView(choiceView);

                choiceContainer.addView(layout);

                // The row's layout params exist only after addView, so the top margin is applied
                // here.
                LinearLayout.LayoutParams choiceParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                choiceParams.setMargins(0, choiceItemMargin, 0, 0);
            }
        }
    }
}
