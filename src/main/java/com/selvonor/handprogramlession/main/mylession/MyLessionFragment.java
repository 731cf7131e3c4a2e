/*
 * Shows the signed-in user's studied courses and the hot lessons in one list driven by
 * MyLessionAdapter. Loading takes two background steps: the user object is fetched by id, then its
 * studyCourses relation is queried. The result goes to setCourses before any hot-lesson reload,
 * because that reload filters by the courses' tags. A full reload (refresh true) also resets
 * hot-lesson paging, while pull-to-refresh reloads only the courses; EventBus login and
 * data-change events feed the same path.
 */
package com.selvonor.handprogramlession.main.mylession;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.b.UserBean;
import com.selvonor.handprogramlession.a.LoginEvent;
import com.selvonor.handprogramlession.a.NamedFlag;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.TagUtils;
import com.selvonor.handprogramlession.util.ToastUtils;
import com.selvonor.handprogramlession.view.GlobalLoadingView;
import com.selvonor.handprogramlession.view.WrapContentLinearLayoutManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyLessionFragment extends Fragment implements GlobalLoadingView
        .RefreshListener {
    private RecyclerView recyclerView;
    private MyLessionAdapter adapter;
    private GlobalLoadingView loadingView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Stored user read from AppPrefs; while it is null no course query is made and only hot
     * lessons can load.
     */
    private UserBean userInfo;
    /**
     * The fetched user object whose studyCourses relation supplies the courses.
     */
    private AVObject currentUser;

    /**
     * Reads the stored user once and subscribes to EventBus. onDestroy() below unsubscribes, so the
     * subscription lasts only between these two calls and they must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = AppPrefs.getInstance(getContext()).getUserInfo();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The loading view's retry goes to onRefresh for a full reload, while the swipe gesture calls
     * loadData(false), which leaves hot-lesson paging as it was.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_lession,
                container, false);
        loadingView = (GlobalLoadingView) rootView.findViewById(R.id
                .fragment_mylession_loading);
        loadingView.setListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id
                .my_lession_recycleview);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R
                .id.my_lession_refresh);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });
        initViews();
        return rootView;
    }

    /**
     * Creates the adapter and starts the first full load, so the views must already be found
     * before loadData touches them.
     */
    private void initViews() {
        WrapContentLinearLayoutManager layoutManager = new
                WrapContentLinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setAutoMeasureEnabled(false);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MyLessionAdapter(getContext());
        recyclerView.setAdapter(adapter);
        loadData(true);
    }

    /**
     * Restarts hot lessons from the first page; passing null means no icon spins during the load.
     */
    public void clearData() {
        adapter.setSkipCount(0);
        adapter.loadHotLessions(null);
    }

    /**
     * refresh true means a full reload that also restarts the hot lessons; false reloads only the
     * courses.
     */
    public void loadData(final boolean refresh) {
        // Without a user there are no course queries; a full reload still fetches hot lessons,
        // filtered by whatever courses the adapter holds, and both progress indicators are turned
        // off.
        if (userInfo == null) {
            if (refresh) {
                clearData();
            }
            refreshLayout.setRefreshing(false);
            loadingView.setVisibility(View.GONE);
            return;
        }
        // The user object is read by its stored objectId from the class that
        // TagUtils.getSsoUserName returns.
        AVQuery<AVObject> query = new AVQuery<>(TagUtils
                .getSsoUserName(getContext()));
        query.getInBackground(userInfo.getObjectId(), new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (e != null) {
                    // On failure the loading view switches to its retry state, whose onRefresh
                    // does a full reload.
                    loadingView.showRefresh();
                    ToastUtils.showToast(getContext(), e.getMessage());
                    refreshLayout.setRefreshing(false);
                } else {
                    currentUser = avObject;
                    // Includes Tag, Tag.relativeTag and lastReadLession, the same as the adapter's
                    // updateCourse, so each course carries what the rows and the hot-lesson filter
                    // read.
                    currentUser.getRelation("studyCourses")
                            .getQuery()
                            .orderByDescending
                                    ("updatedAt")
                            .include("Tag")
                            .include("Tag.relativeTag")
                            .include
                                    ("lastReadLession")
                            .findInBackground(new
                                                      FindCallback<AVObject>() {
                                                          @Override
                                                          public void
                                                          done
                                                                  (List<AVObject>
                                                                           list,
                                                                   AVException
                                                                           e) {
                                                              refreshLayout
                                                                      .setRefreshing
                                                                              (false);
                                                              if (e != null) {
                                                                  loadingView
                                                                          .showRefresh();
                                                                  ToastUtils
                                                                          .showToast
                                                                                  (getContext(),
                                                                                          e.getMessage());
                                                              } else {
                                                                  // Courses are set before clearData because
                                                                  // loadHotLessions builds its tag filters from the
                                                                  // adapter's current courses.
                                                                  adapter
                                                                          .setCourses
                                                                                  (list);
                                                                  if (refresh) {
                                                                      clearData();
                                                                  }
                                                                  // The loading view is hidden 500 ms after the
                                                                  // courses are set.
                                                                  loadingView
                                                                          .postDelayed(new Runnable() {
                                                                              @Override
                                                                              public void
                                                                              run() {
                                                                                  if
                                                                                  (loadingView
                                                                                          != null)
                                                                                      loadingView
                                                                                              .setVisibility(View.GONE);
                                                                              }
                                                                          }, 500);
                                                              }
                                                          }
                                                      });
                }
            }
        });
    }

    /**
     * Runs on the main thread because each case touches the adapter or views. isLogin re-reads the
     * user and does a full reload; isChangeData refreshes one course when the event carries it,
     * otherwise reloads the courses only; isLoginOut drops the user and empties the course rows
     * without clearing the hot lessons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginEvent event) {
        switch (event.getState()) {
            case isLogin:
                userInfo = AppPrefs.getInstance(getContext()).getUserInfo();
                loadData(true);
                break;
            case isChangeData:
                // userInfo is filled in if missing, so the loadData call below has a user to
                // query.
                if (userInfo == null) {
                    userInfo = AppPrefs.getInstance(getContext()).getUserInfo();
                }
                if (event.getObject() != null) {
                    if (adapter != null) {
                        adapter.updateCourse(event.getObject().getObjectId());
                    }
                } else {
                    loadData(false);
                }
                break;
            case isLoginOut:
                userInfo = null;
                adapter.setCourses(null);
                break;
        }
    }

    /**
     * Passes the event's name and flag to the adapter as the objectId and delete flag for the
     * hot-lesson list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NamedFlag event) {
        if (adapter != null) {
            adapter.updateHotLessionItem(event.getName(), event.isFlag());
        }
    }

    /**
     * Called by GlobalLoadingView's retry; does a full reload, which also restarts hot-lesson
     * paging.
     */
    @Override
    public void onRefresh() {
        loadData(true);
    }
}
