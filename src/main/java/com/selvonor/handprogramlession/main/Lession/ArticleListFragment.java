/*
 * Lists lesson articles page by page in a RecyclerView, from one of three sources picked by
 * listType: lessons linked to a tag, lessons collected by the user or device, or a title search.
 * refreshData clears the list and loads the first page, and the adapter's load-more callback calls
 * loadByListType(true), which skips past the rows already held, pageSize at a time. The three
 * loaders share the articles list, lastLoadCount and the loading flag, and update the spinner and
 * loading view in the same way. On stop in normal mode with a course, the last read article and a
 * read percentage are written to the course object and saved, and a LoginEvent is posted on
 * success.
 */
package com.selvonor.handprogramlession.main.Lession;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.a.LoginEvent;
import com.selvonor.handprogramlession.a.NamedFlag;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.DeviceInfo;
import com.selvonor.handprogramlession.util.StringSetCache;
import com.selvonor.handprogramlession.util.TagUtils;
import com.selvonor.handprogramlession.util.ToastUtils;
import com.selvonor.handprogramlession.view.DividerDecoration;
import com.selvonor.handprogramlession.view.GlobalLoadingView;
import com.selvonor.handprogramlession.view.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ArticleListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,GlobalLoadingView.RefreshListener {

    //分页大小
    public static int pageSize = 8;


    private WrapContentLinearLayoutManager layoutManager;

    private RecyclerView recyclerView;
    private LessionAdapter adapter;
    private Context context;
    private SwipeRefreshLayout refreshLayout;
    //文章集合
    private ArrayList<AVObject> articles;
    //最后一次加载的数量
    private int lastLoadCount;
    //当前的tag
    private AVObject tag;
    //当前的课程
    private AVObject course;
    //从0开始
    private int position;

    /**
     * Denominator of the read percentage in onStop; first taken from the tag's article_count, then
     * replaced by the count query in loadTagArticles.
     */
    private int articleTotal;

    //用户信息
    private UserBean userInfo;
    //标志数据是否从网络或着本地获得
    private boolean dataReady = true;
    //标志当前的fragment是正常获取还是从我的收藏获取
    private ListType listType = ListType.IS_NORMAL;
    //是否恢复上次的activity的状态
    private boolean shouldRestore = true;
    //正在加载的标志
    private boolean loading;

    private String searchKey;

    //状态数据视图
    private GlobalLoadingView loadingView;

    /**
     * Restarts from the first page through the same path as pull-to-refresh.
     */
    public void onReload() {
        refreshData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取参数
        Bundle bundle = getArguments();
        // Saved state wins over the arguments, and only saved state restores listType and
        // searchKey. Example: after a rotation in search mode the fragment comes back as IS_SEARCH
        // with the stored key.
        if (savedInstanceState != null && shouldRestore) {
            //获取当前的分页tag
            tag = savedInstanceState.getParcelable("tag_object_flag");
            course = savedInstanceState.getParcelable("course_object_flag");
            listType = (ListType) savedInstanceState.getSerializable("fragment_type_flag");
            searchKey = savedInstanceState.getString("search_key_flag");
        } else if (bundle != null && shouldRestore) {
            tag = bundle.getParcelable("tag_object_flag");
            course = bundle.getParcelable("course_object_flag");
        }
        if (tag != null) {
            // Initial total so a read percentage can be computed even if the count query never
            // returns.
            articleTotal = tag.getInt("article_count");
        }
        shouldRestore = true;
        // Read once here; the collected-articles query uses this user, or the device id when it is
        // null.
        userInfo = AppPrefs.getInstance(getActivity()).getUserInfo();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null values are written; searchKey is stored with the prefix added by search(),
        // so the restored key is used as it stands.
        if (tag != null) {
            outState.putParcelable("tag_object_flag", tag);
        }
        if (course != null) {
            outState.putParcelable("course_object_flag", course);
        }
        outState.putSerializable("fragment_type_flag", listType);
        if (!TextUtils.isEmpty(searchKey))
            outState.putString("search_key_flag", searchKey);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        //SwipeRefreshLayout
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        context = getContext();
        layoutManager = new WrapContentLinearLayoutManager(context);
        //content view
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Setup RecyclerView
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));

        articles = new ArrayList<>();
        adapter = new LessionAdapter(context, recyclerView);
        // The adapter receives the tag's id as its lesson id.
        if (tag != null) {
            adapter.setLessionId(tag.getObjectId());
        }

        recyclerView.setAdapter(adapter);

        //数据加载视图
        loadingView=(GlobalLoadingView) rootView.findViewById(R.id.article_fragment_avi);
        loadingView.setListener(this);

        //refresh
        refreshData();

        //load完成监听
        setLoadMoreListener();

        return rootView;
    }

    private void setLoadMoreListener() {
        adapter.setLoadMoreListener(new LessionAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Example with pageSize 8: if the last page returned 5 rows the list is finished;
                // if it returned 8, the loading row is shown and the next page is requested.
                if (lastLoadCount < pageSize) { //当前已经加载完了
                    adapter.finishLoading();
                } else { //否则继续加载
                    adapter.showLoadingItem();
                    adapter.notifyDataSetChanged();
                    loadByListType(true);
                }
            }

        });
    }

    /**
     * Picks the loader for the current mode; isLoadMore decides whether rows are appended after a
     * loading row or a failure shows the retry view.
     */
    private void loadByListType(boolean isLoadMore) {
        switch (listType) {
            case IS_NORMAL:
                loadTagArticles(isLoadMore);
                break;
            case IS_MY_COLLECT:
                loadCollectedArticles(isLoadMore);
                break;
            case IS_SEARCH:
                searchArticles(isLoadMore, searchKey);
                break;
        }
    }

    //加载某一个tag的文章
    private void loadTagArticles(final boolean isLoadMore) {
        if (tag != null) {
            // Finds lesson-tag rows whose tag pointer matches the tag with this object id, in the
            // table named by TagUtils, newest first.
            String tagTableName = TagUtils.getTagName(getContext());
            Log.e("tabinfo", position + ":" + tag.getString("name"));
            final AVQuery<AVObject> tagQuery = new AVQuery<>(tagTableName);
            tagQuery.whereEqualTo("objectId", tag.getObjectId());
            //Lession
            AVQuery<AVObject> lessionQuery = new AVQuery<>(TagUtils.getLessionTagName(getContext()));
            // Adding where match query
            lessionQuery.whereMatchesQuery("tag", tagQuery);
            //排序
            lessionQuery.orderByDescending("createTime");
            //获取lession Tag的数量
            lessionQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, AVException e) {
                    if(e!=null){
                        ToastUtils.showToast(getContext(),e.getMessage());
                    }
                    else{
                        articleTotal=i;
                    }
                }
            });
            // Setting limit and skip value to load data
            lessionQuery.limit(ArticleListFragment.pageSize);
            // The skip equals the rows already held. Example: with 16 articles the query skips 16
            // and returns rows 17 to 24.
            if (articles != null && articles.size() > 0)
                lessionQuery.skip(articles.size());

            // Both includes make the lesson and its ArticleData arrive filled in, so the adapter
            // can draw them without further fetches.
            lessionQuery.include("lession");
            lessionQuery.include("lession.ArticleData");
            lessionQuery.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    // Cleared on success and on failure so the next refresh can start.
                    loading = false;
                    if (e == null) {
                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                        dataReady = true;
                        if (isLoadMore) adapter.hideLoadingItem();
                        if (list != null) {
                            loadingView.hideLoading();
                            // Counts every row returned, including rows whose lession pointer is
                            // missing and which are not added.
                            lastLoadCount = list.size();
                            Log.d("list", "list not null");
                            for (AVObject object : list) {
                                AVObject lession = object.getAVObject("lession");
                                if (lession != null)
                                    articles.add(lession);
                            }
                            //setting all articles to adapter
                            adapter.setArticles(articles);
                            adapter.notifyDataSetChanged();

                        } else {
                            // A null list on the first page shows the retry view; during load-more
                            // only the loading row has been hidden.
                            if (!isLoadMore)
                                loadingView.showRefresh();
                            Log.d("list", "list  null");
                        }
                    } else {
                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                        if (!isLoadMore)
                            loadingView.showRefresh();
                        e.printStackTrace();
                    }
                    // The adapter's load-more state is finished after every outcome, success or
                    // failure.
                    if (isLoadMore) adapter.finishLoading();
                }
            });
        }
    }

    //加载收藏的文章
    private void loadCollectedArticles(final boolean isLoadMore) {
        // query1 matches the user pointer when a user is known, otherwise the device id; query2
        // always matches the device id. The OR of both returns rows saved under either, and when
        // no user is known both sides match the device id.
        AVQuery<AVObject> query1 = new AVQuery<>("UserCollect");
        if (userInfo != null)
            query1.whereEqualTo("userObjectId", AVObject.createWithoutData(TagUtils.getSsoUserName(getContext()), userInfo.getObjectId()));
        else
            query1.whereEqualTo("udid", DeviceInfo.getInstance().deviceId);
        AVQuery<AVObject> query2 = new AVQuery<>("UserCollect");
        query2.whereEqualTo("udid", DeviceInfo.getInstance().deviceId);

        AVQuery<AVObject> query = AVQuery.or(Arrays.asList(query1, query2));

        // Setting limit and skip value to load data
        query.limit(ArticleListFragment.pageSize);
        query.orderByDescending("createTime");
        if (articles != null && articles.size() > 0)
            query.skip(articles.size());
        // The collected row points at the lesson through lessionObjectId; including it and its
        // ArticleData fills in the lesson for the adapter.
        query.include("lessionObjectId");
        query.include("lessionObjectId.ArticleData");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                loading = false;
                if (e == null) {
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                    dataReady = true;
                    if (isLoadMore) adapter.hideLoadingItem();
                    if (list != null) {
                        loadingView.hideLoading();
                        lastLoadCount = list.size();
                        Log.d("list", "list not null");
                        for (AVObject object : list) {
                            AVObject lession = object.getAVObject("lessionObjectId");
                            if (lession != null)
                                articles.add(lession);
                        }
                        adapter.setArticles(articles);
                        adapter.notifyDataSetChanged();
                    } else {
                        if (!isLoadMore)
                            loadingView.showRefresh();
                        Log.d("list", "list  null");
                    }
                } else {
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                    if (!isLoadMore)
                        loadingView.showRefresh();
                    e.printStackTrace();
                }
                if (isLoadMore) adapter.finishLoading();
            }
        });
    }

    //搜索文章
    private void searchArticles(final boolean isLoadMore, String key) {
        //当为空的时候，直接返回
        if (TextUtils.isEmpty(key)) {
            loading = false;
            loadingView.hideLoading();
            return;
        }
        AVQuery<AVObject> query = new AVQuery<>(TagUtils.getLessionName(getContext()));
        // searchKey is passed as stored, including the prefix search() adds.
        query.whereContains("Title", key);
        // Setting limit and skip value to load data
        query.orderByDescending("createTime");
        query.limit(ArticleListFragment.pageSize);
        if (articles != null && articles.size() > 0)
            query.skip(articles.size());
        // Remembers which list this request belongs to; search() and refreshData can put a new
        // list in articles before the callback runs.
        final ArrayList<AVObject> pageList = articles;
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // A newer search replaced the list while this page loaded, so its rows are dropped.
                if (pageList != articles) {
                    if (isLoadMore) adapter.finishLoading();
                    return;
                }
                loading = false;
                if (e == null) {
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                    dataReady = true;
                    if (isLoadMore) adapter.hideLoadingItem();
                    if (list != null) {
                        loadingView.hideLoading();
                        lastLoadCount = list.size();
                        Log.d("list", "list not null");
                        // Search rows are the lesson objects themselves, so they are added
                        // directly instead of through a pointer field.
                        articles.addAll(list);
                        adapter.setArticles(articles);
                        adapter.notifyDataSetChanged();
                    } else {
                        if (!isLoadMore)
                            loadingView.showRefresh();
                        Log.d("list", "list  null");
                    }
                } else {
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                    if (!isLoadMore)
                        loadingView.showRefresh();
                    e.printStackTrace();
                }
                if (isLoadMore) adapter.finishLoading();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        com.e.a.b_2.a("MainScreen");
    }

    @Override
    public void onPause() {
        super.onPause();
        com.e.a.b_2.b("MainScreen");
    }

    //刷新数据
    private void refreshData() {
        // An empty list is kept as the same object; a null or non-empty list is replaced, so a
        // refresh starts from no rows.
        if (!loading) {
            loading = true;
            if (loadingView != null)
                loadingView.showLoading();
            //content视图刷新
            Log.d("Data", "freshData");
            if (articles == null || articles.size() > 0)
                articles = new ArrayList<>(0);
            // A first-page load: failures show the retry view instead of a loading row.
            loadByListType(false);
        }
    }


    @Override
    public void onRefresh() {
        refreshData();
    }

    /**
     * 设置列表类型类
     **/
    public void setListType(ListType listType) {
        // Takes effect on the next load; when the fragment is recreated with saved state, onCreate
        // replaces it with the saved type.
        this.listType = listType;
    }

    public enum ListType {
        IS_NORMAL,
        IS_MY_COLLECT,
        IS_SEARCH
    }

    public void search(String key) {
        if (!TextUtils.isEmpty(key)) {
            // Empty keys are ignored. loading is cleared so refreshData starts a new query even
            // while an earlier one is still pending.
            this.searchKey = "(?i)" + key;
            // The adapter must already exist, so this needs the view to have been created. A
            // search still running is dropped: its callback finds the list replaced.
            articles = new ArrayList<>();
            adapter.setArticles(null);
            adapter.notifyDataSetChanged();
            loading = false;
            refreshData();
        }
    }

    public void setCourse(AVObject course) {
        this.course = course;
        // When the course has a last read lesson, the adapter is given it as the current article;
        // this needs the adapter to exist.
        if (this.course != null && this.course.getAVObject("lastReadLession") != null)
            adapter.setCurrentArticle(this.course.getAVObject("lastReadLession"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Progress is saved only for tag lists with a course; the tag must be set here, because
        // its id is used without a check.
        if (listType == ListType.IS_NORMAL && course != null) {
            boolean shouldSave =false;
            StringSetCache.getInstance(getContext()).saveSet(tag.getObjectId());
            AVObject currentArticle=adapter.getCurrentArticle();
            if (currentArticle!=null){
                // A Lession_2 pointer to the article the adapter holds as current; the course is
                // marked changed only when its stored pointer is missing or has a different id.
                final AVObject lastReadLession=AVObject.createWithoutData("Lession_2",currentArticle.getObjectId());
                AVObject object=course.getAVObject("lastReadLession");
                if(object==null||!object.getObjectId().equals(lastReadLession.getObjectId())){
                    course.put("lastReadLession",lastReadLession);
                    shouldSave=true;
                }
            }
            // Example: readCount 3 and articleTotal 8 give 3*100/8 = 37 by integer division, so
            // "37%". A zero total skips the percentage and avoids dividing by zero.
            int readCount=StringSetCache.getInstance(getContext()).getItemCount(tag.getObjectId());
            if(articleTotal>0){
                String total=(readCount*100/articleTotal)+"%";
                if(!total.equals(course.getString("readPercent"))){
                    course.put("readPercent",total);
                    shouldSave=true;
                }
            }
            // One save covers both changes. Success posts a LoginEvent carrying the course;
            // failure toasts the message.
            if(shouldSave) {
                course.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e != null) ToastUtils.showToast(getContext(), e.getMessage());
                        else EventBus.getDefault().post(new LoginEvent(course));
                    }
                });
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NamedFlag namedFlag){
        // Passes the event's name and flag to the adapter's comment-count update.
        if(adapter!=null)
            adapter.updateCommentCount(namedFlag.getName(),namedFlag.isFlag());
    }
}
