/*
 * Shows the subjects (questions) of one subject set inside a course, one per page in a ViewPager
 * and as a six-column grid overview, and stores each answer as a history record in the cloud.
 * onCreate takes the course, subject set and study record from saved state or the launching
 * intent, then looks up the study record if it is still missing; setupActionButtons wires the
 * start, wrong-answer and reset buttons. Those buttons set mode and call loadSubjects, which
 * replaces both adapters with fresh data. RowState events from the EventBus either record an
 * answer, updating the finishNum and errorNum counters on the study record, or move between pages.
 * A comment bar below the pager follows the current page, and onDestroy keeps the page position
 * and posts the final state.
 */
package com.selvonor.handprogramlession.main.Subject;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import android.animation.ObjectAnimator;
import com.selvonor.handprogramlession.BaseActivity;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.LoginEvent;
import com.selvonor.handprogramlession.a.NamedFlag;
import com.selvonor.handprogramlession.a.NamedObject;
import com.selvonor.handprogramlession.a.RowState;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.main.ArticleContent.ArticleCommentActivity;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.DeviceInfo;
import com.selvonor.handprogramlession.util.ToastUtils;
import com.selvonor.handprogramlession.view.GlobalLoadingView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements GlobalLoadingView.RefreshListener so the loading view's refresh callback can reload
 * subjects.
 */
public class SubjectActivity extends BaseActivity implements GlobalLoadingView.RefreshListener {
    @Override
    public void onRefresh() {
        // Reloads in whatever mode is current, so a refresh after the wrong-answer button reloads
        // only wrong answers.
        loadSubjects();
    }

    /**
     * isAll pages through every Subject of the set; isError pages only through subjects whose
     * history record in the course has result false.
     */
    public enum SubjectMode {
        isAll, isError
    }

    /**
     * Set only by the start and error buttons, and read by loadSubjects, the answer handler,
     * hideEmptyView and onDestroy to choose queries, record handling and whether to keep the page
     * position.
     */
    private SubjectMode mode = SubjectMode.isAll;

    private EditText commentEdit;
    private UserBean currentUser;//当前用户
    private Button commentSendButton, commentNumButton;
    private ImageView listIcon;
    private ViewPager pager;
    private SubjectPagerAdapter pagerAdapter;
    private RecyclerView listView;
    private SubjectAllAdapter listAdapter;

    /**
     * Its "subjectHistory" relation holds every answer record; all history queries and deletes
     * start from it.
     */
    private AVObject course;
    /**
     * Its objectId filters every query and is the key under which the last page position is saved
     * in AppPrefs.
     */
    private AVObject subjectSet;
    /**
     * The user's StudySubjectSet record holding finishNum and errorNum; null means the set has not
     * been started or was reset.
     */
    private AVObject studyInfo;
    /**
     * Denominator of the progress text, e.g. "5/20"; set from the size of the last loaded list.
     */
    private int subjectCount;
    /**
     * Set when the comment box gains focus so that the first global layout pass after it is
     * ignored by the keyboard listener.
     */
    private boolean skipNextLayout;
    private MenuItem listMenuItem;
    private GlobalLoadingView loadingView;
    private TextView progressView;
    /**
     * Subject objectId to the latest known result; passed to the grid adapter so each cell can
     * show right or wrong.
     */
    private HashMap<String, Boolean> resultMap;
    /**
     * Filled only in isError mode: subject objectId to its existing history record, so a new
     * answer updates that record instead of creating another.
     */
    private HashMap<String, AVObject> historyMap;
    /**
     * The panel holding the start, error and reset buttons and the question counts; while visible
     * it covers the subjects, and the list toggle does nothing.
     */
    private View emptyView;
    private Button errorButton, startButton, resetButton;
    private TextView chooseNumView, programNumView;

    /**
     * Saves the three objects as parcelables under the same keys the intent uses, so onCreate can
     * read both sources the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (course != null) {
            outState.putParcelable("course_object_flag", course);
        }
        if (subjectSet != null) {
            outState.putParcelable("subject_set_object_flag", subjectSet);
        }
        if (studyInfo != null) {
            outState.putParcelable("study_subject_info_object_flag", studyInfo);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Fills only fields that are still null, so values already taken in onCreate are kept.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (course == null) {
            course = savedInstanceState.getParcelable("course_object_flag");
        }
        if (subjectSet == null) {
            subjectSet = savedInstanceState.getParcelable("subject_set_object_flag");
        }
        if (studyInfo == null) {
            studyInfo = savedInstanceState.getParcelable("study_subject_info_object_flag");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null; then no study record is looked up, and the start button refuses to create
        // one.
        currentUser = AppPrefs.getInstance(this).getUserInfo();
        if (savedInstanceState != null) {
            course = savedInstanceState.getParcelable("course_object_flag");
            subjectSet = savedInstanceState.getParcelable("subject_set_object_flag");
            studyInfo = savedInstanceState.getParcelable("study_subject_info_object_flag");
        }
        // For course and subjectSet the saved state wins, and the intent is the fallback when the
        // state lacks the object.
        if (course == null) {
            course = getIntent().getExtras().getParcelable("course_object_flag");
        }
        if (subjectSet == null) {
            subjectSet = getIntent().getExtras().getParcelable("subject_set_object_flag");
        }
        // The intent's study record is used only on a fresh start; after recreation a null saved
        // record stays null and is looked up again below when a user is present.
        if (studyInfo == null && savedInstanceState == null) {
            studyInfo = getIntent().getExtras().getParcelable("study_subject_info_object_flag");
        }
        // Created before the early return so it exists whenever setup continues.
        resultMap = new HashMap<>();
        b(false);
        // Without both objects there is nothing to query, so the activity closes before any view
        // is set up.
        if (course == null || subjectSet == null) {
            ToastUtils.showToast(this, "数据异常!请退出后重新进入");
            finish();
            return;
        }
        setContentView(R.layout.lession_subject_layout);
        // Inflated on its own and installed as the list menu item's action view in
        // onCreateOptionsMenu; tapping it toggles the grid.
        listIcon = (ImageView) getLayoutInflater().inflate(R.layout.subject_is_all_icon_anim, null);
        listIcon.setImageResource(R.mipmap.lession_subject_list);
        listIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleListPanel();
            }
        });
        commentSendButton = (Button) findViewById(R.id.common_comment_send_btn);
        commentNumButton = (Button) findViewById(R.id.common_comment_num);
        commentEdit = (EditText) findViewById(R.id.common_send_comment_edit);
        emptyView = findViewById(R.id.subject_set_content_view);
        errorButton = (Button) findViewById(R.id.subject_set_error_button);
        startButton = (Button) findViewById(R.id.subject_set_start_button);
        resetButton = (Button) findViewById(R.id.subject_set_reset_button);
        chooseNumView = (TextView) findViewById(R.id.subject_set_choose_num_view);
        programNumView = (TextView) findViewById(R.id.subject_set_program_num_view);
        historyMap = new HashMap<>();
        // The listeners set here read pager and pagerAdapter only when they fire, after both are
        // assigned below.
        setupCommentViews();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(subjectSet.getString("name"));
        loadingView = (GlobalLoadingView) findViewById(R.id.lession_subject_loading);
        pager = (ViewPager) findViewById(R.id.lession_subject_vewpager);
        progressView = (TextView) findViewById(R.id.lession_subject_progress);
        // A placeholder adapter; each successful load replaces it with a new SubjectPagerAdapter.
        pagerAdapter = new SubjectPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The comment bar follows the newly shown subject; page index 4 of 20 subjects
                // shows "5/20".
                refreshCommentCount();
                progressView.setText((i + 1) + "/" + subjectCount);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        listView = (RecyclerView) findViewById(R.id.lession_subject_list_view);
        listAdapter = new SubjectAllAdapter(this);
        // Six grid columns, so for example 20 subjects fill three full rows and two cells of a
        // fourth.
        listView.setLayoutManager(new GridLayoutManager(this, 6));
        listView.setAdapter(listAdapter);
        // Registers for the RowState and NamedFlag events handled below; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // Looks for an existing study record of this set for this user; the buttons are wired only
        // after this query returns without an error.
        if (studyInfo == null && currentUser != null) {
            AVQuery<AVObject> query = new AVQuery<>("StudySubjectSet");
            query.whereEqualTo("subjectSet", AVObject.createWithoutData("SubjectSet", subjectSet.getObjectId()));
            query.whereEqualTo("userInfo", AVObject.createWithoutData("SsoUser", currentUser.getObjectId()));
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    if (e != null) {
                        ToastUtils.showToast(SubjectActivity.this, e.getMessage());
                    } else {
                        // Only the first match is used; with none, studyInfo stays null and the
                        // panel shows the start text.
                        if (list != null && list.size() > 0) {
                            studyInfo = list.get(0);
                        }
                        setupActionButtons();
                    }
                }
            });
        } else {
            // Either the record came with the state or intent, or there is no user to look it up
            // for.
            setupActionButtons();
        }
    }

    /**
     * Called after the study record is known and again after a reset; without a record, the error
     * and reset buttons are hidden and the start button reads "开始答题".
     */
    private void setupActionButtons() {
        if (studyInfo == null) {
            errorButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
            startButton.setText("开始答题");
        }
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First start: creates the study record with finishNum and errorNum at -1, which
                // the first answer later replaces with real counts.
                if (studyInfo == null) {
                    if (currentUser == null || course == null || subjectSet == null) {
                        ToastUtils.showToast(SubjectActivity.this, "数据异常,请返回上一页重新进入!");
                        return;
                    }
                    studyInfo = new AVObject("StudySubjectSet");
                    studyInfo.put("userInfo", AVObject.createWithoutData("SsoUser", currentUser.getObjectId()));
                    studyInfo.put("studyCourse", AVObject.createWithoutData("UserStudyCourse", course.getObjectId()));
                    studyInfo.put("subjectSet", AVObject.createWithoutData("SubjectSet", subjectSet.getObjectId()));
                    studyInfo.put("finishNum", -1);
                    studyInfo.put("errorNum", -1);
                    studyInfo.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                // Shows the error and reset buttons only once the save succeeds;
                                // loadSubjects below does not wait for this save.
                                EventBus.getDefault().post(new NamedObject(subjectSet.getObjectId(), studyInfo));
                                errorButton.setVisibility(View.VISIBLE);
                                resetButton.setVisibility(View.VISIBLE);
                                startButton.setText("继续答题");
                            }
                        }
                    });
                }
                // Both a first start and a continue load every subject of the set.
                mode = SubjectMode.isAll;
                emptyView.setVisibility(View.GONE);
                loadSubjects();
            }
        });
        // Loads only the subjects answered wrongly so far.
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyView.setVisibility(View.GONE);
                mode = SubjectMode.isError;
                loadSubjects();
            }
        });
        // Asks for confirmation before removing all answer data of this set.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SubjectActivity.this);
                builder.setTitle("温馨提示");
                builder.setMessage("重置题集后您之前的答题数据将会丢失,是否继续?");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (studyInfo != null) {
                            // Deletes every history record of this set from the course's relation,
                            // and only after that succeeds deletes the study record.
                            AVQuery<AVObject> query = course.getRelation("subjectHistory").getQuery();
                            query.whereEqualTo("subjectSet", AVObject.createWithoutData("SubjectSet", subjectSet.getObjectId()));
                            query.deleteAllInBackground(new DeleteCallback() {
                                @Override
                                public void done(AVException e) {
                                    if (e != null) {
                                        ToastUtils.showToast(SubjectActivity.this, e.getMessage());
                                    } else {
                                        if (studyInfo != null) {
                                            // The callback runs whether or not this delete fails:
                                            // studyInfo is cleared, null is posted for the set,
                                            // the saved page goes back to 0 and the buttons return
                                            // to the not-started state.
                                            studyInfo.deleteInBackground(new DeleteCallback() {
                                                @Override
                                                public void done(AVException e) {
                                                    studyInfo = null;
                                                    EventBus.getDefault().post(new NamedObject(subjectSet.getObjectId(), studyInfo));
                                                    AppPrefs.getInstance(SubjectActivity.this).setLastAllSubjectSetPosition(subjectSet.getObjectId(), 0);
                                                    setupActionButtons();
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
                builder.show();
            }
        });
        // Counts of choice and program questions as stored on the set.
        chooseNumView.setText(subjectSet.getInt("chooseSubjectNum") + "题");
        programNumView.setText(subjectSet.getInt("programSubjectNum") + "题");
    }

    /**
     * Wires the comment bar: sending a comment, opening the comment list, and restoring the bar
     * when the keyboard closes.
     */
    private void setupCommentViews() {
        commentSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is ignored when AppUtils.checkClickInterval() returns false.
                if (!AppUtils.checkClickInterval()) {
                    return;
                }
                // Empty or whitespace-only text sends nothing; the comment attaches to the subject
                // on the current page.
                final String commentText = commentEdit.getText().toString().trim();
                final AVObject object = pagerAdapter.getSubject(pager.getCurrentItem());
                if (!TextUtils.isEmpty(commentText)) {
                    HideKeyboard(commentEdit);
                    final AVObject comment = new AVObject("SubjectComment");
                    // Without a logged-in user the device id is the username and the comment has
                    // no userInfo pointer.
                    String username = DeviceInfo.getInstance().deviceId;
                    String avatar = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1490184046924&di=a095c1b280e678adf5b2d15202192bfc&imgtype=0&src=http%3A%2F%2Fwww.qqzhi.com%2Fuploadpic%2F2015-01-12%2F053136460.jpg";
                    if (currentUser != null) {
                        username = currentUser.getUserName();
                        avatar = currentUser.getAvatarUrl();
                        comment.put("userInfo", AVObject.createWithoutData("SsoUser", currentUser.getObjectId()));
                    }
                    comment.put("username", username);
                    comment.put("content", commentText);
                    // The avatar field is written only when the URL is non-empty.
                    if (!TextUtils.isEmpty(avatar)) {
                        comment.put("avatar_url", avatar);
                    }
                    comment.put("subject", AVObject.createWithoutData("Subject", object.getObjectId()));
                    comment.put("createTime", new Date());
                    comment.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                // After the comment is saved, the subject's CommentsCount is
                                // raised by one and saved, then the bar is refreshed from it.
                                object.put("CommentsCount", object.getInt("CommentsCount") + 1);
                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            refreshCommentCount();
                                            commentEdit.setText("");
                                            pager.setFocusable(true);
                                            pager.setFocusableInTouchMode(true);
                                            pager.requestFocus();
                                        }
                                        // The success toast appears only when both the comment and
                                        // the subject count were saved.
                                        ToastUtils.showToastResWithDuration(SubjectActivity.this, e == null ? R.string.article_send_comment_success : R.string.article_send_comment_error, false);
                                    }
                                });
                            } else {
                                ToastUtils.showToastResWithDuration(SubjectActivity.this, R.string.article_send_comment_error, false);
                            }
                        }
                    });
                }
            }
        });
        // Opens the comment list for the current subject; comment_type 2 is passed along with its
        // id.
        commentNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.checkClickInterval()) {
                    return;
                }
                AVObject object = pagerAdapter.getSubject(pager.getCurrentItem());
                if (object != null) {
                    Intent intent = new Intent(SubjectActivity.this, ArticleCommentActivity.class);
                    intent.putExtra("subject_id", object.getObjectId());
                    intent.putExtra("comment_type", 2);
                    AppUtils.startActivityWithAnim(SubjectActivity.this, intent);
                }
            }
        });
        // Keyboard tracking: when the box gains focus, the send button shows and this listener is
        // added; once the keyboard is gone, the pager takes focus back and the listener removes
        // itself.
        final View contentView = findViewById(R.id.subject_content_view);
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // The first layout pass after focus is skipped, so the check below runs only on
                // later layout passes.
                if (skipNextLayout) {
                    skipNextLayout = false;
                } else {
                    contentView.getRootView().getWindowVisibleDisplayFrame(r);
                    int screenHeight = r.bottom - r.top;
                    // A gap of at most 300 px between the root height and the visible frame counts
                    // as keyboard closed; a 1920 px root with a 1100 px frame leaves 820 and stays
                    // open, one with 1850 leaves 70 and closes.
                    if (contentView.getRootView().getHeight() - screenHeight <= 300) {
                        pager.setFocusable(true);
                        pager.setFocusableInTouchMode(true);
                        pager.requestFocus();
                        refreshCommentCount();
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        };
        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Set before the listener is added, so the skip covers the first pass it sees.
                    skipNextLayout = true;
                    commentSendButton.setVisibility(View.VISIBLE);
                    commentNumButton.setVisibility(View.GONE);
                    contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                } else {
                    // On losing focus the bar goes back to showing the count or the send button
                    // for the current subject.
                    refreshCommentCount();
                }
            }
        });
    }

    /**
     * With no subject on the current page nothing changes; a count of 0 or less shows the send
     * button, otherwise "评论:n" on the count button.
     */
    private void refreshCommentCount() {
        AVObject comment = pagerAdapter.getSubject(pager.getCurrentItem());
        if (comment != null) {
            int commentCount = comment.getInt("CommentsCount");
            if (commentCount <= 0) {
                commentNumButton.setVisibility(View.GONE);
                commentSendButton.setVisibility(View.VISIBLE);
            } else {
                commentSendButton.setVisibility(View.GONE);
                commentNumButton.setVisibility(View.VISIBLE);
                commentNumButton.setText("评论:" + commentCount);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The position is saved only in isAll mode with subjects loaded. Page indices in isError
        // mode refer to the shorter wrong-answer list, and an empty pager has no page to keep.
        if (mode == SubjectMode.isAll && course != null && pager != null && pagerAdapter.getCount() > 0) {
            AppPrefs.getInstance(this).setLastAllSubjectSetPosition(subjectSet.getObjectId(), pager.getCurrentItem());
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Posted after unregistering: the course as a LoginEvent, and the set id with the current
        // study record, which may be null after a reset.
        EventBus.getDefault().post(new LoginEvent(course));
        if (subjectSet != null) {
            EventBus.getDefault().post(new NamedObject(subjectSet.getObjectId(), studyInfo));
        }
    }

    /**
     * Clears both answer maps and shows the loading view, then queries according to mode; every
     * result path first resets both adapters.
     */
    private void loadSubjects() {
        resultMap.clear();
        historyMap.clear();
        loadingView.showLoading();
        if (mode == SubjectMode.isError) {
            // Wrong answers of this set, oldest first, at most 1000, with the subject pointer
            // included so each record's subject object carries its data for the pages.
            AVQuery<AVObject> query = course.getRelation("subjectHistory").getQuery();
            query.whereEqualTo("result", false);
            query.whereEqualTo("subjectSet", AVObject.createWithoutData("SubjectSet", subjectSet.getObjectId()));
            query.include("subject");
            query.limit(1000);
            query.orderByAscending("createdAt");
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> avObjects, AVException e) {
                    // Reset before any branch, so on an error or an empty result both the pager
                    // and the grid are left empty.
                    pagerAdapter.reset();
                    listAdapter.reset();
                    if (e != null) {
                        emptyView.setVisibility(View.VISIBLE);
                        loadingView.hideLoading();
                        ToastUtils.showToast(SubjectActivity.this, e.getMessage());
                    } else {
                        List<AVObject> items = new ArrayList<>();
                        if (avObjects != null && avObjects.size() != 0) {
                            for (int i = 0; i < avObjects.size(); i++) {
                                AVObject object = avObjects.get(i);
                                AVObject subject = object.getAVObject("subject");
                                // Each record gives one page, so two wrong records of the same
                                // subject give two pages, while historyMap keeps only the later
                                // record.
                                historyMap.put(subject.getObjectId(), object);
                                items.add(subject);
                            }
                            subjectCount = items.size();
                            if (subjectCount == 0) {
                                progressView.setVisibility(View.GONE);
                            } else {
                                progressView.setVisibility(View.VISIBLE);
                                progressView.setText("1/" + subjectCount);
                            }
                            // A new adapter is set rather than updating the old one; setting it
                            // resets the pager, and page 0 is then selected explicitly.
                            pagerAdapter = new SubjectPagerAdapter(SubjectActivity.this);
                            pagerAdapter.setItems(items);
                            pager.setAdapter(pagerAdapter);
                            listAdapter.setItems(items);
                            listAdapter.notifyDataSetChanged();
                            // Hidden with GONE instead of hideLoading; hideEmptyView treats a GONE
                            // loading view as subjects being on screen.
                            loadingView.setVisibility(View.GONE);
                            pager.setCurrentItem(0);
                            refreshCommentCount();
                        } else {
                            progressView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.hideLoading();
                            ToastUtils.showToast(SubjectActivity.this, "您暂时没有错题");
                        }
                    }
                }
            });
        } else {
            // All subjects of the set, at most 1000, with no explicit order.
            AVQuery<AVObject> query = new AVQuery<>("Subject");
            query.limit(1000);
            query.whereEqualTo("subjectSet", AVObject.createWithoutData("SubjectSet", subjectSet.getObjectId()));
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(final List<AVObject> list, AVException e) {
                    pagerAdapter.reset();
                    listAdapter.reset();
                    if (e != null) {
                        emptyView.setVisibility(View.VISIBLE);
                        loadingView.hideLoading();
                        ToastUtils.showToast(SubjectActivity.this, e.getMessage());
                    } else {
                        // A set without subjects closes the activity after a toast.
                        if (list == null || list.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.hideLoading();
                            progressView.setVisibility(View.GONE);
                            ToastUtils.showToast(SubjectActivity.this, "暂时没有题目");
                            SubjectActivity.this.finish();
                            return;
                        }
                        // Progress starts at "1/n" and is corrected below if a saved position is
                        // restored.
                        subjectCount = list.size();
                        progressView.setVisibility(View.VISIBLE);
                        progressView.setText("1/" + subjectCount);
                        // Loads the course's history records of this set (at most 1000) to mark
                        // each subject as right or wrong in the overview. A later record for the
                        // same subject overwrites an earlier one in resultMap.
                        AVQuery<AVObject> historyQuery = course.getRelation("subjectHistory").getQuery();
                        historyQuery.whereEqualTo("subjectSet", AVObject.createWithoutData("SubjectSet", subjectSet.getObjectId()));
                        historyQuery.limit(1000);
                        historyQuery.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> avObjects, AVException e) {
                                if (e != null) {
                                    loadingView.hideLoading();
                                    ToastUtils.showToast(SubjectActivity.this, e.getMessage());
                                } else {
                                    for (int i = 0; i < avObjects.size(); i++) {
                                        AVObject object = avObjects.get(i);
                                        AVObject subject = object.getAVObject("subject");
                                        resultMap.put(subject.getObjectId(), object.getBoolean("result"));
                                    }
                                    pagerAdapter = new SubjectPagerAdapter(SubjectActivity.this);
                                    // The pager adapter gets the history records too, along with
                                    // the subjects.
                                    pagerAdapter.setAnswers(avObjects);
                                    pagerAdapter.setItems(list);
                                    pager.setAdapter(pagerAdapter);
                                    listAdapter.setItems(list);
                                    listAdapter.setAnswerStates(resultMap);
                                    listAdapter.notifyDataSetChanged();
                                    loadingView.setVisibility(View.GONE);
                                    // Resumes at the page saved by onDestroy or hideEmptyView; a
                                    // saved 12 with only 10 subjects fails the check and the pager
                                    // stays at page 0 showing "1/10".
                                    int lastPos = AppPrefs.getInstance(SubjectActivity.this).
                                            getLastAllSubjectSetPosition(subjectSet.getObjectId());
                                    if (pagerAdapter.getCount() > lastPos) {
                                        pager.setCurrentItem(lastPos);
                                        progressView.setText((lastPos + 1) + "/" + subjectCount);
                                        refreshCommentCount();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lession_subject_menu, menu);
        // listIcon becomes the menu item's action view.
        listMenuItem = menu.findItem(R.id.menu_item_lession_subject_list);
        listMenuItem.setActionView(listIcon);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the grid if open, otherwise brings back the start panel, and
                // finishes only when the panel was already showing; taps without window focus are
                // ignored.
                if (hasWindowFocus()) {
                    if (listView != null && listView.getVisibility() == View.VISIBLE) {
                        toggleListPanel();
                    } else if (!hideEmptyView()) {
                        finish();
                        toggleListPanel();
                    }
                }
                return true;
            case R.id.menu_item_lession_subject_list:
                toggleListPanel();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing while the start panel is visible; otherwise shows or hides the grid and turns
     * the icon between 0 and 90 degrees over 100 ms.
     */
    private void toggleListPanel() {
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (listView.getVisibility() == View.VISIBLE) {
            listView.setVisibility(View.GONE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(listIcon, "rotation", 90.0F, 0.0F);
            animator.setDuration(100L);
            animator.start();
        } else {
            listMenuItem.setActionView(listIcon);
            ObjectAnimator animator = ObjectAnimator.ofFloat(listIcon, "rotation", 0.0F, 90.0F);
            animator.setDuration(100L);
            animator.start();
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isEnabled() events carry an answer to record; the others carry navigation handled in the
     * else branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RowState event) {
        if (event.isEnabled()) {
            final AVObject object = event.getObject();
            // The grid shows the new result at once, before the history save below finishes or
            // fails.
            resultMap.put(object.getObjectId(), event.isChecked());
            listAdapter.setAnswerStates(resultMap);
            listAdapter.notifyDataSetChanged();
            final AVObject historyRecord;
            // isError updates the record that was loaded for this subject; isAll creates a new
            // UserSubjectHistory record on each answer, so answering again adds another record.
            if (mode == SubjectMode.isError) {
                historyRecord = historyMap.get(object.getObjectId());
            } else {
                historyRecord = new AVObject("UserSubjectHistory");
            }
            historyRecord.put("subjectSet", AVObject.createWithoutData("SubjectSet", subjectSet.getObjectId()));
            historyRecord.put("result", event.isChecked());
            historyRecord.put("answer", event.getText());
            historyRecord.put("subject", AVObject.createWithoutData("Subject", object.getObjectId()));
            historyRecord.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e != null) {
                        ToastUtils.showToast(SubjectActivity.this, e.getMessage());
                    } else {
                        // Only a record created in isAll mode is added to the course's relation; a
                        // record from isError mode came from it.
                        if (mode == SubjectMode.isAll) {
                            course.getRelation("subjectHistory").add(historyRecord);
                            course.saveInBackground();
                        }
                        // Without a study record no counters are kept.
                        if (studyInfo != null) {
                            final int finishNum = studyInfo.getInt("finishNum");
                            final int errorNum = studyInfo.getInt("errorNum");
                            // First answer after start: finishNum becomes the stored count for
                            // this set, which already holds this answer. E.g. 7 stored records give 7.
                            // The same query, narrowed to result false, then gives errorNum.
                            if (finishNum == -1) {
                                final AVQuery<AVObject> query =
                                        course.getRelation("subjectHistory").getQuery();
                                query.whereEqualTo("subjectSet",
                                        AVObject.createWithoutData("SubjectSet",
                                                subjectSet.getObjectId()));
                                query.countInBackground(new CountCallback() {
                                    @Override
                                    public void done(int i, AVException e) {
                                        if (e != null) {
                                            ToastUtils.showToast(SubjectActivity.this,
                                                    e.getMessage());
                                        } else {
                                            if (studyInfo != null) {
                                                studyInfo.put("finishNum", i);
                                                studyInfo.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(AVException e) {
                                                        if (e == null) {
                                                            query.whereEqualTo("result",
                                                                    false);
                                                            query.countInBackground
                                                                    (new CountCallback() {
                                                                @Override
                                                                public void done(int i,
                                                                                 AVException e) {
                                                                    if (e != null) {
                                                                        ToastUtils.showToast
                                                                                (SubjectActivity.this, e.getMessage());
                                                                    } else {
                                                                        if (studyInfo != null) {
                                                                            // errorNum changes when this answer moves it (a wrong
                                                                            // answer in isAll, a right one in isError) or when
                                                                            // it is still -1, not yet computed.
                                                                            if (mode == SubjectMode.isAll) {
                                                                                if (!event.isChecked() || errorNum == -1)
                                                                                    studyInfo.put("errorNum", i);
                                                                            } else if (mode == SubjectMode.isError) {
                                                                                if (event.isChecked())
                                                                                    studyInfo.put("errorNum", i);
                                                                            }
                                                                            // Saves the finishNum set above and any errorNum
                                                                            // change.
                                                                            studyInfo.saveInBackground();
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Counted path: in isAll each answer adds 1 to finishNum and a
                                // wrong one adds 1 to errorNum, so 7 and 2 become 8 and 3; in
                                // isError a right answer takes 1 off errorNum.
                                if (mode == SubjectMode.isAll) {
                                    studyInfo.put("finishNum", finishNum + 1);
                                    if (!event.isChecked())
                                        studyInfo.put("errorNum", errorNum + 1);
                                } else if (mode == SubjectMode.isError) {
                                    if (event.isChecked())
                                        studyInfo.put("errorNum", errorNum - 1);
                                }
                                studyInfo.saveInBackground();
                            }
                        }
                    }
                }
            });
        } else {
            // A non-negative index jumps to that page and toggles the grid, which closes it when
            // it is open.
            if (event.getIndex() >= 0) {
                pager.setCurrentItem(event.getIndex());
                toggleListPanel();
            } else {
                // A negative index advances one page; on the last page, e.g. page 9 of 10 gives
                // nextPage 10, which is not less than 10, so the grid is toggled instead.
                int pageCount = pagerAdapter.getCount();
                int nextPage = pager.getCurrentItem() + 1;
                if (nextPage >= pageCount) {
                    toggleListPanel();
                } else {
                    pager.setCurrentItem(nextPage);
                }
            }
        }
    }

    /**
     * Back closes the grid first, then brings back the start panel, and leaves the activity only
     * when neither applied.
     */
    @Override
    public void onBackPressed() {
        if (listView != null && listView.getVisibility() == View.VISIBLE) {
            toggleListPanel();
        } else if (!hideEmptyView()) {
            super.onBackPressed();
        }
    }

    /**
     * Brings back the start panel over loaded subjects and returns true; returns false when
     * subjects are not shown or the panel is already visible.
     */
    private boolean hideEmptyView() {
        if (loadingView != null && loadingView.getVisibility() == View.GONE) {
            if (emptyView != null && emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
                if (mode == SubjectMode.isAll) {
                    // The position is kept only in isAll mode, where page indices match the full
                    // subject list that restores it.
                    AppPrefs.getInstance(this).setLastAllSubjectSetPosition(subjectSet.getObjectId(), pager.getCurrentItem());
                }
                HideKeyboard(commentEdit);
                return true;
            }
        }
        return false;
    }

    /**
     * Adjusts the current subject's comment count by one, up when isFlag() is true and down
     * otherwise, then saves it and refreshes the bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NamedFlag flagEvent) {
        AVObject comment = pagerAdapter.getSubject(pager.getCurrentItem());
        if (comment != null) {
            int commentCount = comment.getInt("CommentsCount");
            // Applied to whichever subject is on screen when the event arrives; a count of 0 with
            // a false flag becomes -1, which refreshCommentCount shows as the send button.
            comment.put("CommentsCount", commentCount + (flagEvent.isFlag() ? 1 : -1));
            comment.saveInBackground();
            refreshCommentCount();
        }
    }
}
