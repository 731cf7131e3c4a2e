/*
 * Shows one lesson article fetched by id from the backend, with its comments as a barrage and a
 * count button, up to five similar articles, a collect toggle and a read-progress bar driven by
 * reader drop-off data. onCreate reads preferences, wires the views, resolves the article id from
 * the launching intent and then starts the article, read-history and collect queries side by side.
 * Their callbacks fill shared fields such as articleObject, commentRelation, commentCount,
 * readPoints and isCollected. The scroll listener only moves the progress bar once the
 * read-history callback has filled readPoints. On leaving, the activity result carries the read
 * percent, whether the collect state changed and the id, and onDestroy stores the scroll position
 * so the next open of the same article scrolls back to it.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVRelation;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.a.NamedFlag;
import com.selvonor.handprogramlession.main.Lession.LessionAdapter;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.CounterCache;
import com.selvonor.handprogramlession.util.DebugLog;
import com.selvonor.handprogramlession.util.DeviceInfo;
import com.selvonor.handprogramlession.util.EventTracker;
import com.selvonor.handprogramlession.util.ShareUtil;
import com.selvonor.handprogramlession.util.TagUtils;
import com.selvonor.handprogramlession.util.ToastUtils;
import com.selvonor.handprogramlession.view.BarrageView;
import com.selvonor.handprogramlession.view.CustomScrollView;
import com.selvonor.handprogramlession.view.DividerDecoration;
import com.selvonor.handprogramlession.view.GlobalLoadingView;
import com.selvonor.handprogramlession.view.SuperToolbar;
import com.selvonor.handprogramlession.view.VerticalProgressBar;
import com.selvonor.handprogramlession.view.WrapContentLinearLayoutManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleActivity extends ArticleWebActivity implements GlobalLoadingView.RefreshListener {

    /**
     * Shown instead of sendCommentButton when commentCount is above zero; the two buttons always
     * swap visibility.
     */
    private Button commentNumButton;

    /**
     * Logged-in user from preferences. When null, the device id stands in for the user in comments
     * and collect queries.
     */
    private UserBean userInfo;
    /**
     * Comes from the launching intent; it keys every backend query and the saved scroll position.
     */
    private String articleId;
    private GlobalLoadingView loadingView;
    /**
     * Blocks overlapping loadArticle calls; only the article query's callback clears it.
     */
    private boolean isLoading;
    private boolean isCollected;
    /**
     * Collect state as first fetched; setResultData compares it with isCollected to report a
     * change.
     */
    private boolean initialCollected;
    private MenuItem collectMenuItem;
    private ShareActionProvider shareActionProvider;
    /**
     * Whole lesson row, set through setArticle and read by shareArticle for title and URL.
     */
    private AVObject article;
    /**
     * The included "ArticleData" row, which holds CommentsCount and the comment relation.
     */
    private AVObject articleObject;
    /**
     * Null until the article loads with its ArticleData; until then the send button does nothing.
     */
    AVRelation<AVObject> commentRelation;

    /**
     * Starts from the comment query size, then rises on each successful send and moves by one on
     * each NamedFlag event.
     */
    private int commentCount;
    private BarrageView barrageView;
    private EditText commentEditText;
    private Button sendCommentButton;
    private RecyclerView suggestRecyclerView;
    private View suggestTitleView;
    private LessionAdapter suggestAdapter;
    private VerticalProgressBar progressBar;
    private CustomScrollView scrollView;
    /**
     * Scrollable range in pixels, web view height minus viewport height. It is computed on the
     * first scroll after readPoints is filled and kept once positive.
     */
    private float webViewTotalHeight;
    private final String scrollYKey = "articleScrollY";
    /**
     * Maps a decile index of the scroll range (0 to 10) to the share of readers still reading
     * there, as 1 - ReadPvPer. Only values of at least 0.6 are kept.
     */
    private TreeMap<Integer, Double> readPoints;
    /**
     * Last scroll position as a fraction of the range, snapped to 1 from 0.99. It is returned in
     * the activity result.
     */
    private float readPercent;
    /**
     * Last read value shown in a toast, so the same point is not announced twice in a row.
     */
    private Double lastReadPercent = new Double(0);
    private boolean showProgress = true;
    private boolean showBarrage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showProgress = AppPrefs.getInstance(this).isNeedShowReadPercent();
        showBarrage = AppPrefs.getInstance(this).isNeedShowCommentBarrage();
        userInfo = AppPrefs.getInstance(this).getUserInfo();
        SuperToolbar toolbar = (SuperToolbar) findViewById(R.id.article_content_toolbar);
        toolbar.setTitle("");
        // Double-tapping the toolbar scrolls the article back to the top.
        toolbar.setGestureDetectorListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scrollView != null) {
                    scrollView.smoothScrollTo(0, 0);
                }
                return super.onDoubleTap(e);
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        initPlaceholder();
        setScrollListener();
        // The id must be parsed before loadArticle, because every query it starts uses articleId.
        parseArticleId();
        loadArticle();
        // Receives NamedFlag events to adjust the comment count; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        // Created before setScrollListener runs, so the listener's size check never sees null.
        readPoints = new TreeMap<>();
        scrollView = (CustomScrollView) findViewById(R.id.article_main_content_view);
        progressBar = (VerticalProgressBar) findViewById(R.id.article_content_progress_view);
        progressBar.setTop2Bottom(true);
        progressBar.setBgColor(Color.parseColor("#335677fc"));
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        loadingView = (GlobalLoadingView) findViewById(R.id.article_content_loading);
        loadingView.setListener(this);
        barrageView = (BarrageView) findViewById(R.id.article_content_barrage_view);
        barrageView.setVisibility(showBarrage ? View.VISIBLE : View.GONE);
        suggestRecyclerView = (RecyclerView) findViewById(R.id.article_suggest_content);
        suggestRecyclerView.addItemDecoration(new DividerDecoration(this));
        suggestTitleView = findViewById(R.id.article_suggest_title);
        suggestAdapter = new LessionAdapter(this, suggestRecyclerView);
        // Auto-measure lets the suggestion list take the height of its items.
        WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(AppUtils.appContext);
        wrapContentLinearLayoutManager.setAutoMeasureEnabled(true);
        wrapContentLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        suggestRecyclerView.setLayoutManager(wrapContentLinearLayoutManager);
        suggestRecyclerView.setAdapter(suggestAdapter);
        commentEditText = (EditText) findViewById(R.id.common_send_comment_edit);
        // Focus shows the send button; losing focus lets the comment count decide which button
        // shows.
        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    sendCommentButton.setVisibility(View.VISIBLE);
                    commentNumButton.setVisibility(View.GONE);
                } else {
                    updateCommentCountView();
                }
            }
        });
        sendCommentButton = (Button) findViewById(R.id.common_comment_send_btn);
        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when AppUtils.checkClickInterval allows the tap, which throttles
                // repeated taps.
                if (AppUtils.checkClickInterval()) {
                    String commentText = commentEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(commentText)) {

                        // Before the article and its ArticleData have loaded there is nowhere to
                        // attach the comment, so the tap is ignored and the text stays.
                        if (commentRelation == null) {
                            return;
                        }

                        // The barrage shows the text at once, before any save, so it appears even
                        // if saving fails.
                        barrageView.addBarrage(commentText);
                        HideKeyboard(commentEditText);
                        final AVObject comment = new AVObject("Comment_2");
                        // Anonymous comments use the device id and a fixed avatar URL. A logged-in
                        // user's name and avatar replace them, and the comment is linked to the
                        // SsoUser row.
                        String username = DeviceInfo.getInstance().deviceId;
                        String avatarUrl = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1490184046924&di=a095c1b280e678adf5b2d15202192bfc&imgtype=0&src=http%3A%2F%2Fwww.qqzhi.com%2Fuploadpic%2F2015-01-12%2F053136460.jpg";
                        if (userInfo != null) {
                            username = userInfo.getUserName();
                            avatarUrl = userInfo.getAvatarUrl();
                            comment.put("userInfo", AVObject.createWithoutData("SsoUser", userInfo.getObjectId()));
                        }
                        comment.put("username", username);
                        comment.put("content", commentText);
                        // The avatar field is written only when non-empty, since a user's avatar
                        // URL may be empty.
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            comment.put("avatar_url", avatarUrl);
                        }
                        comment.put("articleId", AVObject.createWithoutData(TagUtils.getLessionName(ArticleActivity.this), articleId));
                        comment.put("createTime", new Date());
                        // Saving takes two steps. The comment row is saved first; then it is added
                        // to the relation, CommentsCount is bumped on articleObject, and that row
                        // is saved. The local count, the cleared text and the focus move all wait
                        // for the second save to succeed. A first-step failure only shows the
                        // error toast.
                        comment.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    commentRelation.add(comment);
                                    articleObject.put("CommentsCount", articleObject.getInt("CommentsCount") + 1);
                                    articleObject.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e == null) {
                                                commentCount++;
                                                updateCommentCountView();
                                                commentEditText.setText("");
                                                // Moving focus to the web view takes it from the
                                                // edit text, and the focus listener then updates the
                                                // buttons.
                                                webView.setFocusable(true);
                                                webView.setFocusableInTouchMode(true);
                                                webView.requestFocus();
                                            }
                                            // The toast reports the outcome of the second save.
                                            ToastUtils.showToastRes(ArticleActivity.this, e == null ? R.string.article_send_comment_success : R.string.article_send_comment_error);
                                        }
                                    });
                                } else {
                                    ToastUtils.showToastRes(ArticleActivity.this, R.string.article_send_comment_error);
                                }
                            }
                        });
                    }
                }

            }
        });
        commentNumButton = (Button) findViewById(R.id.common_comment_num);
        commentNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the tap and opens the comment list for this article.
                if (AppUtils.checkClickInterval()) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("articleId", articleId);
                    EventTracker.trackEvent(ArticleActivity.this, "CLICK_VIEW_ARTICLE_COMMENTS_BUTTON", params);
                    Intent intent = new Intent(ArticleActivity.this, ArticleCommentActivity.class);
                    intent.putExtra("article_id", articleId);
                    AppUtils.startActivityWithAnim(ArticleActivity.this, intent);
                }
            }
        });
    }

    private void setScrollListener() {
        // y is the current scroll top, dy the scroll delta
        scrollView.setOnScrollChangeListener(new CustomScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged2(int y, int dy) {
                // With no read-history data there is nothing to map the scroll onto, so the bar
                // stays put.
                if (readPoints.size() == 0) {
                    return;
                }
                // Measured lazily because the web view may not be laid out when the activity
                // starts.
                if (webViewTotalHeight <= 0) {
                    webViewTotalHeight = webView.getHeight() - scrollView.getHeight();
                }
                // Skips scrolls made before layout and overscroll past the end of the range.
                if (webViewTotalHeight <= 0 || y > webViewTotalHeight) {
                    return;
                }
                Log.e("webviewheightsdsd", "mWebViewTotalHeight:" + webViewTotalHeight+"->top:"+y);
                // With a range of 4000 px and y = 1500, readPercent is 0.375 and currentIndex is
                // floor(3.75) = 3.
                readPercent = y * 1.0f / webViewTotalHeight;
                if (readPercent >= 0.99) {
                    readPercent = 1;
                }
                int currentIndex = (int) Math.floor(readPercent * 10);
                // Picks the segment that holds the index. With keys {2, 5, 8}: index 3 gives 2 to
                // 5. At index 8 the floor is the last key, so lowerKey(8) = 5 and the segment is 5
                // to 8. At index 9, lowerKey(9) = 8 and no higher key exists, so both ends are 8
                // and the step stays 0.
                Integer higherKey = readPoints.higherKey(currentIndex);
                Integer floorKey = readPoints.floorKey(currentIndex);
                if (floorKey == null) {
                    floorKey = new Integer(0);
                }
                if (floorKey.equals(readPoints.lastKey())) {
                    floorKey = readPoints.lowerKey(currentIndex);
                }
                if (higherKey == null) {
                    higherKey = readPoints.lastKey();
                }
                Log.e("scrollhandler", readPoints.keySet().toString() + "->startKey:" + floorKey + "->endKey:" + higherKey + "->index:" + currentIndex);
                // A start key missing from the map, such as the default 0, reads as 0.
                Double startBoundRead = getReadPercentAt(floorKey == null ? new Integer(0) : floorKey);
                if (startBoundRead == null) {
                    startBoundRead = 0d;
                }
                Double endBoundRead = getReadPercentAt(higherKey == null ? new Integer(0) : higherKey);
                Double boundDiff = endBoundRead - startBoundRead;
                float jinduUnit = 0;
                if (floorKey == null) {
                    floorKey = 0;
                }
                // The bar moves by the scroll delta times the rate of read-percent change across
                // the segment. With keys 2 and 5 and a range of 4000 px, the segment is 0.3 * 4000
                // = 1200 px. If the read values are 0.90 and 0.75 (diff -0.15), dy = 80 gives 80 /
                // 1200 * -0.15 * 100 = -1.0 point. When both ends are the same key, the step stays
                // 0.
                if (!floorKey.equals(higherKey)) {
                    float heightBoundDiff = Math.abs(higherKey - floorKey) / 10.0f * webViewTotalHeight;
                    jinduUnit = (float) ((dy * 1.0f / heightBoundDiff * boundDiff) * 100);
                }
                // The bar value is clamped to 0..100 before the boundary check.
                float nowValue = progressBar.getProgress() + jinduUnit;
                nowValue = nowValue > 100 ? 100 : nowValue < 0 ? 0 : nowValue;
                // The bar must not pass the segment boundary in the scroll direction: the end
                // value when scrolling down, the start value when scrolling up. Where the read
                // value falls along the segment, the bar moves against the scroll, and passing is
                // checked that way.
                float targetBucketPoint = (float) ((dy >= 0 ? endBoundRead : startBoundRead) * 100);
                float direction = Math.signum(dy) * (boundDiff < 0 ? -1 : 1);
                // Scrolling down (dy = 80) with a diff of -0.15 gives direction -1. With an end
                // value of 0.75 (75 points) and nowValue 74, -1 * (74 - 75) = 1 > 0, so the bar is
                // held at 75.
                if (direction * (nowValue - targetBucketPoint) > 0) {
                    nowValue = targetBucketPoint;
                }
                progressBar.setProgress(nowValue);
                // A toast fires when the bar comes within 1.5 points of the read value at the
                // current decile while scrolling down, and only for a new, non-zero value. For
                // example, 0.75 against a bar at 74.2 shows "75%" in the formatted string.
                // lastReadPercent updates even when the toast is hidden by preference.
                Double currentRead = getReadPercentAt(currentIndex);
                if (currentRead == null) {
                    currentRead = new Double(0d);
                }
                if (!lastReadPercent.equals(currentRead) && Math.abs(currentRead * 100 - nowValue) < 1.5 && currentRead != 0 && dy >= 0) {
                    String format = getString(R.string.article_read_percent);
                    if (showProgress) {
                        ToastUtils.showToast(ArticleActivity.this, String.format(format, Math.round(currentRead * 100) + "%"));
                    }
                    lastReadPercent = currentRead;
                }
            }
        });
    }

    /**
     * Returns 0 when the map is empty or the key is null. For a key absent from a non-empty map,
     * TreeMap.get yields null, which callers replace with 0.
     */
    private Double getReadPercentAt(Integer point) {
        Double read = new Double(0);
        if (readPoints == null || readPoints.size() == 0) {
            return read;
        }
        if (point == null) {
            return read;
        }
        try {
            read = readPoints.get(point);
        } catch (Exception e) {
            read = new Double(0);
        }
        return read;
    }

    /**
     * Prefers "article_id" inside the JSON string extra "data". It falls back to the plain
     * "article_id" extra when data is absent or empty, unparsable, or has no id. If parsing fails,
     * jo stays null and the generic catch covers the failed getString.
     */
    private void parseArticleId() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        if (data != null && !data.isEmpty()) {
            JSONObject jo = null;
            try {
                jo = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String id = null;
            try {
                id = jo.getString("article_id");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (id != null && !id.isEmpty()) {
                articleId = id;
                return;
            }
        }
        articleId = intent.getStringExtra("article_id");
    }

    private void loadArticle() {
        // While a load is in flight the whole call returns. Otherwise all three queries start, and
        // isLoading clears when the article query answers.
        if (isLoading) {
            return;
        }
        loadingView.showLoading();
        isLoading = true;
        String lessionTableName = TagUtils.getLessionName(this);
        DebugLog.logError("articleid", articleId);
        AVQuery<AVObject> query = new AVQuery<>(lessionTableName);
        // Including ArticleData returns the comment relation and CommentsCount with the article in
        // one request.
        query.include("ArticleData");
        query.getInBackground(articleId, new GetCallback<AVObject>() {
            @Override
            public void done(final AVObject object, AVException e) {
                isLoading = false;
                if (e == null) {
                    if (object != null) {
                        try {
                            String content = object.getString("Content");
                            articleObject = object.getAVObject("ArticleData");
                            if (articleObject != null) {
                                commentRelation = articleObject.getRelation("containedcomment");
                                if (commentRelation != null) {
                                    // Comments are fetched with ArticleCommentActivity's query for
                                    // this article pointer. Their count sets the button, and their
                                    // texts feed the barrage. On failure the list is null and
                                    // nothing changes.
                                    AVQuery<AVObject> innerQuery = ArticleCommentActivity.buildArticleQuery(AVObject.createWithoutData(TagUtils.getLessionName(ArticleActivity.this), articleId));
                                    innerQuery.findInBackground(new FindCallback<AVObject>() {
                                        @Override
                                        public void done(List<AVObject> list, AVException e) {
                                            if (list != null) {
                                                commentNumButton.setVisibility(View.VISIBLE);
                                                sendCommentButton.setVisibility(View.GONE);
                                                commentCount = list.size();
                                                barrageView.addBarrages(extractComments(list));
                                                updateCommentCountView();
                                            }
                                        }
                                    });
                                }
                            }
                                if (content != null && !content.isEmpty()) {
                                    SuperToolbar toolbar = (SuperToolbar) findViewById(R.id.article_content_toolbar);
                                    toolbar.setTitle(object.getString("Title"));
                                    ArticleActivity.super.loadArticle("html/article.html", object);
                                    Log.e("hakhdksafdh",content.length()+"");
                                    // The loader stays up for length / 10 ms, clamped to
                                    // 500..5000. For example, 12,000 characters give 1200 ms,
                                    // 2,000 give 200 raised to 500, and 80,000 give 8000 cut to
                                    // 5000. After that it hides and scrolls to the saved position.
                                    int dismissTime = content.length() / 10;
                                    if (dismissTime < 500) {
                                        dismissTime = 500;
                                    } else if (dismissTime > 5000) {
                                        dismissTime = 5000;
                                    }
                                    Log.e("dismissTime:","dismissTime->"+dismissTime);
                                    loadingView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loadingView != null) {
                                                loadingView.hideLoading();
                                            }
                                            if (scrollView != null) {
                                                scrollView.smoothScrollTo(0, CounterCache.getInstance().getValue(articleId));
                                            }
                                        }
                                    }, dismissTime);
                                    onArticleReady();
                                    // The row is stored only on the content path, and shareArticle
                                    // needs it.
                                    setArticle(object);
                                } else {
                                    ArticleActivity.super.loadUrl(object.getString("originalUrl"));
                                    loadingView.hideLoading();
                                }
                                // Suggestions load after any successful fetch, whichever way the
                                // article is shown.
                                loadSuggestions();
                        } catch (UnsupportedEncodingException exp) {
                            exp.printStackTrace();
                        }
                    } else {
                        // A null row or an error shows the refresh state, whose action calls
                        // onRefresh.
                        loadingView.showRefresh();
                    }
                } else {
                    loadingView.showRefresh();
                }
            }
        });
        // Read-history rows hold, per ReadPoint, the total views ReadAllPv and the drop-off share
        // ReadPvPer. A row under 10 total views hides the bar and stops the loop, leaving any
        // points already added. A ReadPvPer of 0.3 keeps 0.7; 0.5 gives 0.5 and is dropped.
        AVQuery<AVObject> query1 = new AVQuery<>("ReadHistoryHandle");
        query1.whereEqualTo("lessionObjectId", AVObject.createWithoutData("ReadHistory", articleId));
        query1.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (list == null || list.size() == 0) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    TreeMap<Integer, Double> temp = new TreeMap<>();
                    if (showProgress) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < list.size(); i++) {
                        AVObject read = list.get(i);
                        int readPv = read.getInt("ReadAllPv");
                        if (readPv < 10) {
                            progressBar.setVisibility(View.GONE);
                            return;
                        }
                        if (1 - read.getDouble("ReadPvPer") >= 0.6) {
                            readPoints.put(read.getInt("ReadPoint"), 1 - read.getDouble("ReadPvPer"));
                            temp.put(read.getInt("ReadPoint"), 1 - read.getDouble("ReadPvPer"));
                        }
                    }

                    // drop points whose read percent repeats at another point
                    ArrayList<Integer> keys = new ArrayList<>();
                    // Removes every key whose value equals another key's value, so both of a pair
                    // go. For example, {2: 0.8, 5: 0.8, 7: 0.7} leaves {7: 0.7}. The comparison
                    // unboxes to primitive double equality.
                    Iterator<Integer> iterator = readPoints.keySet().iterator();
                    while (iterator.hasNext()) {
                        int now = iterator.next();
                        double nowReadPercent = getReadPercentAt(now);
                        for (int i : temp.keySet()) {
                            if (i != now && nowReadPercent == temp.get(i)) {
                                keys.add(now);
                            }
                        }
                    }
                    for (Integer key : keys) {
                        readPoints.remove(key);
                    }
                    // The bar draws its markers from the filtered points.
                    progressBar.setCircleValues(readPoints);
                }
            }
        });
        // The row counts as collected if a UserCollect row exists for this article under either
        // the user (or device) or the device id alone. An error leaves the list null, so the state
        // reads false.
        AVQuery<AVObject> query2 = new AVQuery<>("UserCollect");
        query2.whereEqualTo("lessionObjectId", AVObject.createWithoutData(TagUtils.getLessionName(this), articleId));
        if (userInfo != null) {
            query2.whereEqualTo("userObjectId", AVObject.createWithoutData(TagUtils.getSsoUserName(context), userInfo.getObjectId()));
        } else {
            query2.whereEqualTo("udid", DeviceInfo.getInstance().deviceId);
        }
        AVQuery<AVObject> query3 = new AVQuery<>("UserCollect");
        query3.whereEqualTo("lessionObjectId", AVObject.createWithoutData(TagUtils.getLessionName(this), articleId));
        query3.whereEqualTo("udid", DeviceInfo.getInstance().deviceId);
        AVQuery<AVObject> localQuery = AVQuery.or(Arrays.asList(query2, query3));
        localQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (list != null && list.size() != 0) {
                    isCollected = true;
                } else {
                    isCollected = false;
                }
                // The first fetched state becomes the baseline for the result's change flag.
                initialCollected = isCollected;
                updateCollectIcon();
            }
        });
    }

    /**
     * Reads up to five similarity rows for this article, in ascending SortNum order, including the
     * similar article and its ArticleData. Rows without a target article are skipped. A failure or
     * empty result hides the title and the list.
     */
    private void loadSuggestions() {
        AVQuery<AVObject> similarQuery = new AVQuery<>(TagUtils.getLessionSimilarityName(this));
        similarQuery.orderByAscending("SortNum");
        similarQuery.limit(5);
        similarQuery.whereEqualTo("ArticleId", AVObject.createWithoutData(TagUtils.getLessionName(this), articleId));
        similarQuery.include("SimilarArticleId");
        similarQuery.include("SimilarArticleId" + ".ArticleData");
        similarQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null && avObjects != null && avObjects.size() != 0) {
                    ArrayList<AVObject> suggestions = new ArrayList<>();
                    for (AVObject relation : avObjects) {
                        AVObject suggest = relation.getAVObject("SimilarArticleId");
                        if (suggest != null) {
                            suggestions.add(suggest);
                        }
                    }
                    suggestAdapter.setArticles(suggestions);
                    suggestAdapter.notifyDataSetChanged();
                } else {
                    if (suggestRecyclerView != null) {
                        suggestTitleView.setVisibility(View.GONE);
                        suggestRecyclerView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Returns the non-empty "content" strings in list order; a null or empty list gives an empty
     * list.
     */
    private List<String> extractComments(List<AVObject> list) {
        List<String> comments = new ArrayList<>();
        if (list == null || list.size() == 0) {
            return comments;
        }
        for (int i = 0; i < list.size(); i++) {
            String content = list.get(i).getString("content");
            if (!TextUtils.isEmpty(content)) {
                comments.add(content);
            }
        }
        return comments;
    }

    /**
     * A count of zero or less shows the send button; otherwise the count button shows the label
     * prefix plus the count.
     */
    private void updateCommentCountView() {
        if (commentCount <= 0) {
            commentNumButton.setVisibility(View.GONE);
            sendCommentButton.setVisibility(View.VISIBLE);
        } else {
            sendCommentButton.setVisibility(View.GONE);
            commentNumButton.setVisibility(View.VISIBLE);
            commentNumButton.setText("评论:" + commentCount);
        }
    }

    private void initPlaceholder() {

    }

    @Override
    public void onResume() {
        super.onResume();
        com.e.a.b_2.a("ArticleScreen");
        com.e.a.b_2.b(this);
    }

    private void updateCollectIcon() {
        // The menu item is null until the menu is created. Both this method and
        // onCreateOptionsMenu update it, so the icon is right whichever finishes first.
        if (collectMenuItem != null) {
            collectMenuItem.setIcon(isCollected ? R.mipmap.ic_menu_collect : R.mipmap.ic_menu_collect_no);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        com.e.a.b_2.b("ArticleScreen");
        com.e.a.b_2.a(this);
    }

    private void onArticleReady() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the web view's history and only leaves the screen when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                exitWithResult();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Setting the result here means every way out of the screen carries it.
        setResultData();
        super.finish();
    }

    private void exitWithResult() {
        setResultData();
        finish();
    }

    private void setResultData() {
        // Reuses the launching intent, or a new one, and returns it with result code 272. For
        // example, stopping at 0.375 of the range reports article_read_percent 0.375.
        Intent intent = this.getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("article_read_percent", readPercent);
        intent.putExtra("is_collect_stat_change", isCollected != initialCollected);
        intent.putExtra("article_id", articleId);
        this.setResult(272, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article_menu_main, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        // Keeps the collect item so collect-state callbacks can change its icon later.
        collectMenuItem = menu.findItem(R.id.menu_item_collect);
        updateCollectIcon();
        shareItem.setTitle("分享");
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Throttled taps are consumed without action.
        if (!AppUtils.checkClickInterval()) {
            return true;
        }
        int id = item.getItemId();

        if (id == R.id.menu_item_share) {
            HashMap<String, String> params = new HashMap<>();
            params.put("articleId", articleId);
            EventTracker.trackEvent(this, "CLICK_ARTICLE_SHARE_BUTTON", params);
            shareArticle();
            com.e.a.b_2.a(this, "ShareArticle");
            return true;
        } else if (id == android.R.id.home) {
            exitWithResult();
            return true;
        } else if (id == R.id.menu_item_collect) {
            HashMap<String, String> params = new HashMap<>();
            params.put("isCollect", isCollected ? "true" : "false");
            params.put("articleId", articleId);
            EventTracker.trackEvent(this, "CLICK_ARTICLE_COLLECT_BUTTON", params);

            // Collecting saves a row with the article pointer, the device id and, when logged in,
            // the user pointer. Uncollecting deletes every row matched by the same either-or query
            // loadArticle uses. isCollected changes only on success, but the icon refresh and the
            // snackbar run either way.
            final AVObject userCollect = new AVObject("UserCollect");
            userCollect.put("lessionObjectId", AVObject.createWithoutData(TagUtils.getLessionName(this), articleId));
            if (!isCollected) {
                if (userInfo != null) {
                    userCollect.put("userObjectId", AVObject.createWithoutData(TagUtils.getSsoUserName(context), userInfo.getObjectId()));
                }
                userCollect.put("udid", DeviceInfo.getInstance().deviceId);
                userCollect.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            isCollected = true;
                        }
                        updateCollectIcon();
                        SnackbarManager.show(Snackbar.with(ArticleActivity.this).text(e == null ? R.string.article_collect_success : R.string.article_collect_error).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                    }
                });
            } else {
                AVQuery<AVObject> query2 = new AVQuery<>("UserCollect");
                query2.whereEqualTo("lessionObjectId", AVObject.createWithoutData(TagUtils.getLessionName(this), articleId));
                if (userInfo != null) {
                    query2.whereEqualTo("userObjectId", AVObject.createWithoutData(TagUtils.getSsoUserName(context), userInfo.getObjectId()));
                } else {
                    query2.whereEqualTo("udid", DeviceInfo.getInstance().deviceId);
                }
                AVQuery<AVObject> query3 = new AVQuery<>("UserCollect");
                query3.whereEqualTo("lessionObjectId", AVObject.createWithoutData(TagUtils.getLessionName(this), articleId));
                query3.whereEqualTo("udid", DeviceInfo.getInstance().deviceId);
                AVQuery<AVObject> localQuery = AVQuery.or(Arrays.asList(query2, query3));
                localQuery.deleteAllInBackground(new DeleteCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            isCollected = false;
                        }
                        updateCollectIcon();
                        SnackbarManager.show(Snackbar.with(ArticleActivity.this).text(e == null ? R.string.article_cancel_collect_success : R.string.article_cancel_collect_error).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                    }
                });
            }
        }
        // The collect branch falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void shareArticle() {
        if (article != null) {
            String shareText = String.format("%s : %s", article.getString("Title"), article.getString("originalUrl"));
            ShareUtil.share(ArticleActivity.this, "分享", shareText);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Saves the scroll offset under the article id for the delayed restore in loadArticle.
        CounterCache.getInstance().setValue(articleId, scrollView.getScrollY());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NamedFlag event) {
        // A true flag adds one comment and a false flag removes one; the handler runs on the main
        // thread.
        commentCount += event.isFlag() ? 1 : -1;
        updateCommentCountView();
    }


    public void setArticle(AVObject article) {
        this.article = article;
    }

    @Override
    public void onRefresh() {
        // Called by the loading view's refresh action; throttled, it retries the full load.
        if (AppUtils.checkClickInterval()) {
            loadArticle();
        }
    }
}
