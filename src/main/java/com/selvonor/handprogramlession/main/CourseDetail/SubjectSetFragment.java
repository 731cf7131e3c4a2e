/*
 * Shows, in a three-column grid, the SubjectSet records whose course pointer matches the given
 * tag, and when a study course is set it also fetches that course's StudySubjectSet records (with
 * subjectSet included) and hands both lists to the adapter in one update. onCreate reads the tag
 * and study course from the arguments and registers on EventBus. onCreateView builds the views and
 * adapter and then calls loadSubjects. Pull-to-refresh and the loading view's retry both call
 * loadSubjects again. updateStudyCourse swaps the study course later, and NamedObject events put
 * single study entries into the adapter.
 */
package com.selvonor.handprogramlession.main.CourseDetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.NamedObject;
import com.selvonor.handprogramlession.util.ToastUtils;
import com.selvonor.handprogramlession.view.GlobalLoadingView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 展示某个课程下的课程集
 */
public class SubjectSetFragment extends Fragment implements GlobalLoadingView.RefreshListener{

    //课程集的TAG
    private AVObject tag;

    /**
     * Current study course; null means no study info is fetched and subject sets are shown alone.
     */
    private AVObject studyCourse;

    private RecyclerView recyclerView;

    private SubjectSetAdapter adapter;

    private SwipeRefreshLayout refreshLayout;

    private GlobalLoadingView loadingView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present and carry the tag, because loadSubjects calls
        // tag.getObjectId() without a null check.
        Bundle bundle=getArguments();
        tag=bundle.getParcelable("tag_object_flag");
        studyCourse=bundle.getParcelable("course_object_flag");
        // Registration here is paired with unregister in onDestroy, so events can arrive while no
        // view exists; onMessageEvent checks the adapter.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.subject_set_fragment, container, false);
        //数据加载视图
        loadingView=(GlobalLoadingView)rootView.findViewById(R.id.global_loading_view);
        // The loading view's retry action calls onRefresh on this fragment, which reloads the
        // subject sets.
        loadingView.setListener(this);
        //内容视图
        recyclerView = (RecyclerView)rootView.findViewById(R.id.subject_set_fragment_content);
        //SwipeRefreshLayout视图
        refreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.subject_set_refresh);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSubjects();
            }
        });
        //初始化recycler view粒度
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),3));
        //初始化adapter
        adapter=new SubjectSetAdapter(getContext());
        //将课程集tag给adapter
        adapter.setCourse(tag);
        //给当前课程
        adapter.setStudyCourse(studyCourse);
        //给adapter
        recyclerView.setAdapter(adapter);
        //加载subject集合的数据
        loadSubjects();

        return rootView;
    }

    private void loadSubjects(){
        AVQuery<AVObject> subjectQuery=new AVQuery<>("SubjectSet");
        // Matches SubjectSet rows whose course field equals a Tag_2 pointer built from the tag's
        // id.
        subjectQuery.whereEqualTo("course",AVObject.createWithoutData("Tag_2",tag.getObjectId()));
        subjectQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> subjectSets, AVException e) {
                // On failure the spinner stops, the retry view is shown and the error message is
                // toasted; the adapter keeps its old items.
                if(e!=null){
                    refreshLayout.setRefreshing(false);
                    loadingView.showRefresh();
                    ToastUtils.showToast(getContext(),e.getMessage());
                }
                else{
                    //如果没有学习的课程的话，就不用考虑其他了
                    if(studyCourse==null) {
                        // Without a study course the result goes straight to the adapter with no
                        // second query.
                        adapter.setItems(subjectSets);
                        adapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                        loadingView.hideLoading();
                    }else{
                        //获取当前课程的学习信息
                        final AVQuery<AVObject> studyInfoQuery = new AVQuery<>("StudySubjectSet");
                        // The study-info query starts only after the subject sets have arrived, so
                        // the adapter gets both lists before its single notify.
                        studyInfoQuery.whereEqualTo("studyCourse",AVObject.createWithoutData("UserStudyCourse",studyCourse.getObjectId()));
                        studyInfoQuery.include("subjectSet");
                        studyInfoQuery.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                if(e!=null){
                                    refreshLayout.setRefreshing(false);
                                    loadingView.showRefresh();
                                    ToastUtils.showToast(getContext(),e.getMessage());
                                }
                                else {
                                    // Items and study info are set together so rows are never
                                    // drawn with one list but not the other.
                                    if(adapter!=null){
                                        adapter.setItems(subjectSets);
                                        adapter.setStudyInfo(list);
                                        adapter.notifyDataSetChanged();
                                    }
                                    refreshLayout.setRefreshing(false);
                                    loadingView.hideLoading();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        loadSubjects();
    }

    /**
     * Two cases. If a study course was already set, the new one replaces it and study info is
     * cleared to null without a new fetch. If none was set, the new value is stored; null just
     * stops the indicators, and non-null fetches its study info. Example: null then A fetches A's
     * info; A then B clears the info and fetches nothing for B.
     */
    public void updateStudyCourse(AVObject course){
        if(studyCourse!=null){
            studyCourse=course;
            adapter.setStudyCourse(studyCourse);
            adapter.setStudyInfo(null);
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            loadingView.hideLoading();
        }else{
            studyCourse=course;
            if(studyCourse==null) {
                refreshLayout.setRefreshing(false);
                loadingView.hideLoading();
            }else{
                //获取当前课程的学习信息
                final AVQuery<AVObject> studyInfoQuery = new AVQuery<>("StudySubjectSet");
                // Captured so the callback can compare by identity against the field, which may
                // have been replaced before the fetch returns.
                final AVObject requestedCourse = studyCourse;
                studyInfoQuery.whereEqualTo("studyCourse",AVObject.createWithoutData("UserStudyCourse",studyCourse.getObjectId()));
                studyInfoQuery.include("subjectSet");
                studyInfoQuery.findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        if(e==null){
                            // If studyCourse changed meanwhile, this course's study info is not
                            // given to the adapter.
                            if(adapter!=null&&requestedCourse==studyCourse){
                                adapter.setStudyCourse(studyCourse);
                                adapter.setStudyInfo(list);
                                adapter.notifyDataSetChanged();
                            }
                            refreshLayout.setRefreshing(false);
                            loadingView.hideLoading();
                        }else{
                            // A failed fetch stops the spinner and shows the retry view.
                            refreshLayout.setRefreshing(false);
                            loadingView.showRefresh();
                            ToastUtils.showToast(getContext(),e.getMessage());
                        }
                    }
                });
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NamedObject namedObject){
        // Passes the event's name and object to putStudyInfo to update one entry.
        if(adapter!=null) adapter.putStudyInfo(namedObject.getName(),namedObject.getObject());
    }
}
