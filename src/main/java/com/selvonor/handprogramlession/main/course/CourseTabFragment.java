/*
 * Fragment for the course tab, showing courses in a three-column grid. loadCourses runs when the
 * view is created and on every pull-to-refresh; it queries the class named by TagUtils.getTagName
 * for objects whose "IsSubject" is true and hands the results to CourseListAdapter. On error the
 * exception message is shown as a toast, and the refresh spinner is stopped in both cases.
 */
package com.selvonor.handprogramlession.main.course;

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
import com.selvonor.handprogramlession.util.TagUtils;
import com.selvonor.handprogramlession.util.ToastUtils;

import java.util.List;

public class CourseTabFragment extends Fragment {

    private RecyclerView courseList;
    private SwipeRefreshLayout refreshLayout;
    private CourseListAdapter courseAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.course_tab_fragment, container, false);
        courseList = (RecyclerView) v
                .findViewById(R.id.course_tab_fragment_content);
        refreshLayout = (SwipeRefreshLayout) v
                .findViewById(R.id.course_tab_refresh);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCourses();
            }
        });

        // Three courses per row.
        courseList.setLayoutManager(new GridLayoutManager(getContext(),3));
        courseAdapter = new CourseListAdapter(getContext());
        courseList.setAdapter(courseAdapter);
        // The first load runs without a swipe; stopping the spinner in the callback is then
        // harmless.
        loadCourses();
        return v;
    }


    private void loadCourses(){
        // The class queried depends on the tag TagUtils returns for this context.
        AVQuery<AVObject> chapterQuery = new AVQuery<>(TagUtils.getTagName(getContext()));
        chapterQuery.whereEqualTo("IsSubject", true);
        chapterQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // On error the adapter is left as it is, so the previous list stays on screen.
                if (e != null){
                    refreshLayout.setRefreshing(false);
                    ToastUtils.showToast(getContext(), e.getMessage());
                }else {
                    if(null != courseAdapter){
                        courseAdapter.setCourses(avObjects);
                    }
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
