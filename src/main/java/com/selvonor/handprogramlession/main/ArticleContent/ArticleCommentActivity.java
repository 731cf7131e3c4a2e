/*
 * Lists and posts comments for either an article (comment_type 1, Comment_2 rows) or a subject
 * (comment_type 2, SubjectComment rows) held in LeanCloud. onCreate reads the intent and fetches
 * the parent article or subject; only when that succeeds does loadComments fetch the first page.
 * Scrolling to the bottom pages on through loadMoreComments, and swipe refresh or the error view's
 * retry reload the first page. Sending saves a new comment, raises the parent's CommentsCount,
 * adds the row to CommentAdapter and posts a NamedFlag on EventBus. A ReplyEvent sets replyTarget,
 * which stays in force until the list is touched or a send succeeds.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.selvonor.handprogramlession.BaseActivity;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.NamedFlag;
import com.selvonor.handprogramlession.a.ReplyEvent;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.main.Lession.ArticleListFragment;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.DeviceInfo;
import com.selvonor.handprogramlession.util.TagUtils;
import com.selvonor.handprogramlession.util.ToastUtils;
import com.selvonor.handprogramlession.view.GlobalLoadingView;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ArticleCommentActivity extends BaseActivity implements GlobalLoadingView.RefreshListener {
    private ListView commentList;
    private CommentAdapter commentAdapter;
    SwipeRefreshLayout refreshLayout;
    private String articleId;
    /**
     * Chooses the mode: 1 for article comments, 2 for subject comments. It picks the parent fetch,
     * the send listener, the saved class and the list query, and stays 1 when the intent has no
     * extra.
     */
    private int commentType = 1;
    private String subjectId;
    /**
     * True while a first-page or next-page query is in flight. Both loaders return at once while
     * it is set and every query callback clears it, so only one query runs at a time.
     */
    private boolean loading;
    private GlobalLoadingView loadingView;
    private Button sendButton;
    private EditText commentEdit;
    /**
     * Comment being replied to, taken from a ReplyEvent; null means a plain comment. It is cleared
     * when the list is touched or after a successful send.
     */
    private AVObject replyTarget;
    /**
     * Logged-in user, or null, in which case sends use the device id and a fixed avatar URL.
     */
    private UserBean userInfo;
    /**
     * Parent article with its ArticleData included. It stays null until the fetch in onCreate
     * succeeds, and article sends are refused while it is null.
     */
    private AVObject article;
    /**
     * Parent subject. It is null until its fetch succeeds, and subject sends are refused until
     * then.
     */
    private AVObject subjectObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        // Read once here, so a later login or logout does not change who comments from this
        // screen.
        userInfo = AppPrefs.getInstance(AppUtils.appContext).getUserInfo();
        loadingView = (GlobalLoadingView) findViewById(R.id.comment_avi);
        loadingView.setListener(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.article_comment_list_refresh);
        // A swipe reloads the first page with refresh true, so the full-screen loading view is not
        // shown over the swipe spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComments(true);
            }
        });
        Intent intent = getIntent();
        articleId = intent.getStringExtra("article_id");
        commentType = intent.getIntExtra("comment_type", 1);
        subjectId = intent.getStringExtra("subject_id");
        sendButton = (Button) findViewById(R.id.common_comment_send_btn);
        commentEdit = (EditText) findViewById(R.id.common_send_comment_edit);
        // Must come after comment_type is read, because bindSendButton picks its listener from
        // commentType; called earlier, it would always bind the article listener.
        bindSendButton();
        commentList = (ListView) findViewById(R.id.article_comment_list_view);
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        // Fires when scrolling stops with the last row in view. For example, with
                        // 20 rows loaded and last visible position 19, 19 equals 20 - 1 and the
                        // next page is requested.
                        if (commentList.getLastVisiblePosition() ==
                                (commentList.getCount() - 1)) {
                            loadMoreComments();
                        }

                        if (commentList.getFirstVisiblePosition() == 0) {

                        }

                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
        commentList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Giving focus to the list takes it from the edit box. A touch also drops any
                // pending reply target and restores the default hint.
                commentList.setFocusableInTouchMode(true);
                commentList.setFocusable(true);
                commentList.requestFocus();
                replyTarget = null;
                commentEdit.setHint("发表评论");
                HideKeyboard(commentEdit);
                // Returning false leaves the touch to the list, so scrolling and item clicks still
                // work.
                return false;
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("评论");
        actionBar.setDisplayHomeAsUpEnabled(true);
        commentAdapter = new CommentAdapter(this);
        commentList.setAdapter(commentAdapter);
        // Type 1 needs a non-empty article_id and type 2 a non-empty subject_id. If the needed id
        // is missing, nothing is fetched and the screen never registers on EventBus, so
        // ReplyEvents are not received. Any other type passes both tests and takes the subject
        // branch.
        if ((commentType != 1 || !TextUtils.isEmpty(articleId)) && (commentType != 2 || !TextUtils.isEmpty(subjectId))) {
            if (commentType == 1) {
                AVQuery<AVObject> query = new AVQuery<>(TagUtils.getLessionName(this));
                // include returns the ArticleData object in full with the article, which the send
                // path later reads and updates through article.getAVObject.
                query.include("ArticleData");
                query.getInBackground(articleId, new GetCallback<AVObject>() {
                    @Override
                    public void done(AVObject avObject, AVException e) {
                        if (e == null && avObject != null) {
                            article = avObject;
                            // Comments load only after the article is in hand. The send path
                            // checks article itself, as sending can start before this.
                            loadComments(false);
                            commentAdapter.setArticleData(avObject);
                        } else {
                            // A failed parent fetch shows the retry view; article stays null, so
                            // sending stays disabled.
                            loadingView.showRefresh();
                        }
                    }
                });
            } else {
                AVQuery<AVObject> query = new AVQuery<>("Subject");
                query.getInBackground(subjectId, new GetCallback<AVObject>() {
                    @Override
                    public void done(AVObject avObject, AVException e) {
                        if (e == null && avObject != null) {
                            subjectObject = avObject;
                            loadComments(false);
                        } else {
                            loadingView.showRefresh();
                        }
                    }
                });
            }
            // register EventBus
            EventBus.getDefault().register(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the finished activity stops receiving
        // ReplyEvents.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Installs one click listener matching commentType; for any other value no listener is set and
     * the button does nothing.
     */
    private void bindSendButton() {
        if (commentType == 1) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click is acted on only when AppUtils.checkClickInterval() returns true;
                    // otherwise it is dropped.
                    if (AppUtils.checkClickInterval()) {
                        String comment = commentEdit.getText().toString().trim();
                        // Whitespace-only input trims to empty and is ignored. Until the article
                        // has arrived nothing is sent and the text is kept.
                        if (!TextUtils.isEmpty(comment) && article != null) {
                            HideKeyboard(commentEdit);
                            final AVObject com = new AVObject("Comment_2");
                            // An anonymous sender is named by device id and gets a fixed avatar. A
                            // logged-in user replaces both and is also linked through a SsoUser
                            // pointer under userInfo.
                            String username = DeviceInfo.getInstance().deviceId;
                            String avatarUrl = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1490184046924&di=a095c1b280e678adf5b2d15202192bfc&imgtype=0&src=http%3A%2F%2Fwww.qqzhi.com%2Fuploadpic%2F2015-01-12%2F053136460.jpg";
                            if (userInfo != null) {
                                username = userInfo.getUserName();
                                avatarUrl = userInfo.getAvatarUrl();
                                com.put("userInfo", AVObject
                                        .createWithoutData("SsoUser",
                                                userInfo.getObjectId()));
                            }
                            com.put("username", username);
                            com.put("content", comment);
                            // Only an id-only pointer to the replied comment is saved; the full
                            // replyTarget is put back after the save, for display.
                            if (replyTarget != null) {
                                com.put("replyComment", AVObject
                                        .createWithoutData("Comment_2", replyTarget.getObjectId()));
                            }
                            // A logged-in user whose avatar is empty leaves avatar_url unset
                            // rather than storing an empty value.
                            if (!TextUtils.isEmpty(avatarUrl)) {
                                com.put("avatar_url", avatarUrl);
                            }
                            // The article pointer goes under the key articleId, which is what
                            // buildArticleQuery matches on.
                            com.put("articleId",
                                    AVObject.createWithoutData(TagUtils.getLessionName(ArticleCommentActivity.this),
                                            articleId));
                            // createTime is set on the device and is the field both list queries
                            // sort on, newest first.
                            com.put("createTime", new Date());
                            com.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    if (e == null) {
                                        //article comment ++;
                                        AVObject articleData = article.getAVObject("ArticleData");
                                        int count = articleData.getInt("CommentsCount");
                                        count++;
                                        articleData.put("CommentsCount", count);
                                        articleData.saveInBackground();
                                        // Swaps the id-only pointer for the full target object, so
                                        // the adapter can show the quoted comment just as for
                                        // loaded rows, which have replyComment included. Clearing
                                        // replyTarget ends reply mode.
                                        if (replyTarget != null) {
                                            com.put("replyComment", replyTarget);
                                            replyTarget = null;
                                        }
                                        // The saved comment is added to the adapter directly
                                        // instead of reloading the list.
                                        commentAdapter.addComment(com);
                                        commentEdit.setText("");
                                        commentList.setFocusable(true);
                                        commentList.setFocusableInTouchMode(true);
                                        commentList.requestFocus();
                                        commentEdit.setHint("发表评论");
                                        // Subscribers receive the article's object id as the name
                                        // and true as the flag.
                                        EventBus.getDefault().post(new NamedFlag(article.getObjectId(), true));
                                    } else {
                                        ToastUtils.showToastRes(ArticleCommentActivity.this, R.string.article_send_comment_error);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } else if (commentType == 2) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.checkClickInterval()) {
                        String comment = commentEdit.getText().toString().trim();
                        // Held in a final local so the save callback updates the same subject
                        // object that was checked here.
                        final AVObject subject = subjectObject;
                        // Until the subject has arrived nothing is sent and the text is kept.
                        if (!TextUtils.isEmpty(comment) && subject != null) {
                            HideKeyboard(commentEdit);
                            final AVObject com = new AVObject("SubjectComment");
                            String username = DeviceInfo.getInstance().deviceId;
                            String avatarUrl = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1490184046924&di=a095c1b280e678adf5b2d15202192bfc&imgtype=0&src=http%3A%2F%2Fwww.qqzhi.com%2Fuploadpic%2F2015-01-12%2F053136460.jpg";
                            if (userInfo != null) {
                                username = userInfo.getUserName();
                                avatarUrl = userInfo.getAvatarUrl();
                                com.put("userInfo", AVObject.createWithoutData("SsoUser",
                                        userInfo.getObjectId()));
                            }
                            com.put("username", username);
                            com.put("content", comment);
                            if (replyTarget != null) {
                                com.put("replyComment", AVObject
                                        .createWithoutData("SubjectComment", replyTarget.getObjectId()));
                            }
                            if (!TextUtils.isEmpty(avatarUrl)) {
                                com.put("avatar_url", avatarUrl);
                            }
                            // The parent is stored under subject as a pointer built from the
                            // fetched subject's id; buildSubjectQuery filters on that key.
                            com.put("subject", AVObject.createWithoutData("Subject", subject.getObjectId()));
                            com.put("createTime", new Date());
                            com.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    if (e == null) {
                                        //subject comment ++;
                                        int count = subject.getInt("CommentsCount");
                                        count++;
                                        subject.put("CommentsCount", count);
                                        subject.saveInBackground();
                                        commentEdit.setText("");
                                        commentList.setFocusable(true);
                                        commentList.setFocusableInTouchMode(true);
                                        commentList.requestFocus();
                                        commentEdit.setHint("发表评论");
                                        if (replyTarget != null) {
                                            com.put("replyComment", replyTarget);
                                            replyTarget = null;
                                        }
                                        // The row is added locally. The NamedFlag posted next has
                                        // no name, only true.
                                        commentAdapter.addComment(com);
                                        // notify that a subject comment was sent
                                        EventBus.getDefault().post(new NamedFlag(true));
                                    } else {
                                        // On failure the text stays in the box, so the user can
                                        // tap send again.
                                        ToastUtils.showToastResWithDuration(ArticleCommentActivity.this, R.string.article_send_comment_error, false);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the first page and replaces the adapter's rows, which also resets paging. refresh is
     * true for a swipe: the full-screen loading view is not shown, and for subjects a failure
     * shows a toast instead of the retry view.
     */
    private void loadComments(final boolean refresh) {
        if (!loading) {
            if (!refresh) {
                loadingView.showLoading();
            }

            // Set before the query starts, so scroll-triggered loadMoreComments calls are ignored
            // until the callback runs.
            loading = true;
            if (commentType == 1) {
                AVQuery<AVObject> query = buildArticleQuery(AVObject.createWithoutData(TagUtils.getLessionName(this), articleId));
                // buildArticleQuery sets no limit, so the page size is applied here; the subject
                // builder applies it itself.
                query.limit(ArticleListFragment.pageSize);
                // Each row then carries the full comment it replies to, not just a pointer.
                query.include("replyComment");
                query.findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        // Cleared on success and on failure alike; left set, it would block every
                        // later load.
                        loading = false;
                        if (e == null && list != null) {
                            loadingView.hideLoading();
                            refreshLayout.setRefreshing(false);
                            commentAdapter.replaceComments(list);
                        } else {
                            refreshLayout.setRefreshing(false);
                            loadingView.showRefresh();
                        }
                    }
                });
            } else if (commentType == 2) {
                // load comment for subject
                AVQuery<AVObject> query = buildSubjectQuery();
                query.include("replyComment");
                query.findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> avObjects, AVException e) {
                        loading = false;
                        if (e == null) {
                            loadingView.hideLoading();
                            refreshLayout.setRefreshing(false);
                            commentAdapter.replaceComments(avObjects);
                        } else {
                            refreshLayout.setRefreshing(false);
                            // After a swipe the current rows stay and only the error message is
                            // shown; on a first load the retry view is shown instead.
                            if (refresh) ToastUtils.showToast(ArticleCommentActivity.this, e.getMessage());
                            else loadingView.showRefresh();
                        }
                    }
                });
            }

        }
    }

    /**
     * Fetches the next page by offset. The skip is the adapter's current row count, so with 20
     * rows the query skips the 20 newest and returns up to one page after them.
     */
    private void loadMoreComments() {
        if (!loading) {
            loading = true;
            if (commentType == 1) {
                AVQuery<AVObject> query = buildArticleQuery(AVObject.createWithoutData(TagUtils.getLessionName(this), articleId));
                query.skip(commentAdapter.getCount()).include("replyComment");
                query.limit(ArticleListFragment.pageSize);
                query.findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        loading = false;
                        // Both spinners are cleared and the list is handed to appendComments
                        // without looking at e.
                        loadingView.hideLoading();
                        refreshLayout.setRefreshing(false);
                        commentAdapter.appendComments(list);
                    }
                });
            } else if (commentType == 2) {
                AVQuery<AVObject> query = buildSubjectQuery();
                query.skip(commentAdapter.getCount()).include("replyComment");

                query.findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        loading = false;
                        loadingView.hideLoading();
                        refreshLayout.setRefreshing(false);
                        commentAdapter.appendComments(list);
                    }
                });
            }

        }
    }

    /**
     * Builds the query for one page of SubjectComment rows that point at subjectId, newest first;
     * callers add skip and include.
     */
    private AVQuery<AVObject> buildSubjectQuery() {
        AVQuery<AVObject> query = new AVQuery<AVObject>("SubjectComment");
        query.whereEqualTo("subject", AVObject.createWithoutData("Subject", subjectId));
        query.orderByDescending("createTime");
        query.limit(ArticleListFragment.pageSize);
        return query;
    }

    /**
     * Builds the Comment_2 query for one article pointer, newest first, with the commenter's
     * SsoUser included. It sets no skip or limit, so callers apply their own paging.
     */
    public static AVQuery<AVObject> buildArticleQuery(AVObject articleId) {
        AVQuery<AVObject> query = new AVQuery<AVObject>("Comment_2");
        query.orderByDescending("createTime");
        query.include("userInfo");
        query.whereEqualTo("articleId", articleId);
        return query;
    }


    /**
     * The home (up) arrow finishes the activity; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }
        return ok;
    }

    public void goBack() {
        this.finish();
    }

    /**
     * Called by GlobalLoadingView's retry. It reloads only the first page of comments with the
     * loading view shown; the article or subject fetch from onCreate is not repeated.
     */
    @Override
    public void onRefresh() {
        if (AppUtils.checkClickInterval()) {
            loadComments(false);
        }
    }

    /**
     * Delivered on the main thread, as it changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReplyEvent event) {
        // A ReplyEvent with a null object clears reply mode but leaves the hint as it was.
        replyTarget = event.getObject();
        if (replyTarget != null && commentEdit != null) {
            // The hint shows a reply marker followed by the target comment's username, and the
            // edit box takes focus for typing.
            commentEdit.setHint("[回复]" + event.getObject().getString("username"));
            commentEdit.setFocusable(true);
            commentEdit.setFocusableInTouchMode(true);
            commentEdit.requestFocus();
        }
    }
}
