/*
 * Feeds a vertical list with one header row, one row per course the user studies, and a last row
 * that holds a nested list of hot lessons. Course rows are filled from the courses list. Each
 * row's subject sets are fetched from the StudySubjectSet class once per course, then served from
 * subjectSetCache until updateCourse replaces that course. The hot-lesson row is filled by
 * loadHotLessions, which pages through ReadHistoryHot using skipCount and noMoreData and passes
 * the results to setHotLessions. Courses must be set before that load because its filter is built
 * from their tags, and background replies are checked against the current row or index before they
 * write.
 */
package com.selvonor.handprogramlession.main.mylession;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.bumptech.glide.Glide;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.IntHolder;
import com.selvonor.handprogramlession.main.CourseDetail.CourseDetailActivity;
import com.selvonor.handprogramlession.main.CourseDetail.SubjectSetAdapter;
import com.selvonor.handprogramlession.main.Lession.LessionAdapter;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.ToastUtils;
import com.selvonor.handprogramlession.util.ViewRotationHelper;
import com.selvonor.handprogramlession.view.DividerDecoration;
import com.selvonor.handprogramlession.view.WrapContentLinearLayoutManager;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyLessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Courses the user studies, in display order; the course at index i is shown at adapter
     * position i + 1, after the header row.
     */
    private ArrayList<AVObject> courses;
    private Context context;
    private String lastReadTitle;
    private ArrayList<AVObject> hotCourses;
    private ArrayList<AVObject> hotLessions;
    /**
     * Offset of the first of three hot courses shown; each tap in HotCourseHolder moves it forward
     * by three and wraps it against hotCourses.size().
     */
    private int hotStartIndex;
    /**
     * Subject-set query results keyed by course objectId; an entry stays until updateCourse
     * fetches a fresh copy of that course.
     */
    private HashMap<String, List<AVObject>> subjectSetCache;
    private boolean needsRebind;
    /**
     * Set when hotLessions has new content; onBindViewHolder copies the list into the nested
     * adapter only while this is true, so ordinary rebinds from scrolling leave the nested list
     * alone.
     */
    private boolean hotNeedsRefresh;
    /**
     * Offset for the next ReadHistoryHot page; it grows only after a full page of five and drops
     * to zero after a short one.
     */
    private int skipCount;
    /**
     * Set after a page shorter than five, after which loadHotLessions stops filtering by related
     * tags and excludes the user's own tags instead; nothing in this class sets it back to false.
     */
    private boolean noMoreData;
    /**
     * Nested adapter of the most recently created hot-lesson holder, kept so updateHotLessionItem
     * can reach it; null until that row is first created.
     */
    private LessionAdapter hotLessionAdapter;

    public MyLessionAdapter(Context context) {
        this.context = context;
        courses = new ArrayList<>();
        lastReadTitle = context.getResources()
                .getString(R.string
                        .course_las_read_lession);
        hotCourses = new ArrayList<>();
        hotLessions = new ArrayList<>();
        subjectSetCache = new HashMap<>();
    }

    /**
     * Maps each ViewType ordinal to its layout and holder; an ordinal with no branch leaves holder
     * null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == ViewType.MY_LESSION_TITLE.ordinal()) {
            View v = LayoutInflater.from(context).inflate(R.layout
                    .fragment_my_lession_title_view, parent, false);
            holder = new TitleHolder(v);
        } else if (viewType == ViewType.MY_LESSION_ITEM.ordinal()) {
            View v = LayoutInflater.from(context).inflate(R.layout
                    .fragment_my_lession_item_view, parent, false);
            holder = new MyLessionItemHolder(v);
        } else if (viewType == ViewType.HOT_COURSE.ordinal()) {
            View v = LayoutInflater.from(context).inflate(R.layout
                    .fragment_hot_course_content_view, parent, false);
            holder = new HotCourseHolder(v);
        } else if (viewType == ViewType.HOT_Lession.ordinal()) {
            View v = LayoutInflater.from(context).inflate(R.layout
                    .fragment_hot_lession_content_view, parent, false);
            holder = new HotLessionHolder(v);
            hotLessionAdapter = ((HotLessionHolder) holder)
                    .hotLessionAdapter;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MyLessionItemHolder) {
            Log.e("MyLessionRecycleVi", "HotLessionViewHolder:" + courses
                    .size());
            // Position 0 is the header, so position 1 maps to courses[0]; a stale position is
            // dropped, e.g. with 3 courses, position 4 gives index 3 and returns.
            int index = position - 1;
            if (index >= courses.size() || index < 0) {
                return;
            }
            final AVObject course = courses.get(index);
            final AVObject tag = course.getAVObject("Tag");
            ((MyLessionItemHolder) holder).titleText.setText(tag.getString
                    ("name"));
            String url = tag.getString("logo");
            if (!TextUtils.isEmpty(url)) {
                Glide.with(context)
                        .load(url)
                        .dontAnimate()
                        .into(((MyLessionItemHolder) holder).icon);
            }
            // Color.parseColor throws IllegalArgumentException when themeColor is not a color
            // string it can parse, so each Tag needs a valid value here.
            String color = tag.getString("themeColor");
            ((MyLessionItemHolder) holder).icon.setFillColor(Color.parseColor
                    (color));
            // Both the top area and the empty placeholder open CourseDetailActivity with the Tag
            // and the course passed as parcelables; the click is ignored when
            // AppUtils.checkClickInterval() returns false, and context must be an Activity for the
            // cast to succeed.
            View.OnClickListener clickListener = new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null && AppUtils.checkClickInterval()) {
                        Intent intent = new Intent(context,
                                CourseDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("tag_object_flag", tag);
                        bundle.putParcelable("course_object_flag", course);
                        intent.putExtras(bundle);
                        AppUtils.startActivityWithAnim((Activity) context,
                                intent);
                    }
                }
            };
            ((MyLessionItemHolder) holder).topContent.setOnClickListener(clickListener);
            ((MyLessionItemHolder)
                    holder).emptyView.setOnClickListener(clickListener);
            // Subject sets are bound last, either from the cache or from a background query.
            bindCourseItem(((MyLessionItemHolder) holder), course);
        } else if (holder instanceof HotLessionHolder) {
            if (hotNeedsRefresh) {
                Log.e("MyLessionRecycleVi", "HotLessionViewHolder:" +
                        hotLessions.size());
                ((HotLessionHolder) holder).hotLessionAdapter.setArticles
                        (hotLessions);
                ((HotLessionHolder) holder).hotLessionAdapter.notifyDataSetChanged();
                hotNeedsRefresh = false;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One header row and one hot-lesson row surround the courses; with 3 courses there are 5
        // rows: 0 header, 1 to 3 courses, 4 hot lessons.
        return courses.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position, courses.size() + 1, is the hot-lesson row; each position from 1 to
        // courses.size() is a course row.
        return position == 0 ? ViewType.MY_LESSION_TITLE.ordinal() :
                position == courses.size() + 1 ? ViewType.HOT_Lession
                        .ordinal() : ViewType.MY_LESSION_ITEM.ordinal();
    }

    /**
     * Refetches each course whose objectId matches, using the same includes as the fragment's
     * initial load, and replaces it in place; the row is notified at index + 1 to skip the header.
     * An empty id or an id not in the list does nothing.
     */
    public void updateCourse(final String objectId) {
        if (!TextUtils.isEmpty(objectId) && courses != null) {
            for (int i = 0; i < courses.size(); i++) {
                if (objectId.equals(courses.get(i).getObjectId())) {
                    // Captured before the async call; the reply is written back to this index
                    // only while it still holds this course.
                    final int position = i;
                    AVQuery<AVObject> query = new AVQuery<>
                            ("UserStudyCourse");
                    query.include("Tag").include("Tag.relativeTag")
                            .include
                                    ("lastReadLession");
                    query.getInBackground(objectId, new
                            GetCallback<AVObject>() {
                                @Override
                                public void done(AVObject avObject,
                                                 AVException e) {
                                    if (e == null && courses != null &&
                                            avObject != null && position < courses.size() &&
                                            objectId.equals(courses.get(position).getObjectId())) {
                                        courses.set(position, avObject);
                                        // Dropping the cache entry makes bindCourseItem, run by
                                        // the rebind that notifyItemChanged triggers, query the
                                        // subject sets again.
                                        if (subjectSetCache.containsKey
                                                (objectId)) {
                                            subjectSetCache.remove(objectId);
                                        }
                                        notifyItemChanged(position + 1);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Replaces the whole list; null or empty input leaves no course rows, so only the header and
     * hot-lesson rows remain.
     */
    public void setCourses(List<AVObject> courses) {
        this.courses.clear();
        if (courses != null && courses.size() > 0) {
            this.courses.addAll(courses);
        }
        needsRebind = true;
        notifyDataSetChanged();
    }

    /**
     * Replaces the hot lessons and rebinds only the last row, at courses.size() + 1; the raised
     * flag lets onBindViewHolder push the new list into the nested adapter.
     */
    public void setHotLessions(List<AVObject> lessions) {
        this.hotLessions.clear();
        if (lessions != null && lessions.size() > 0) {
            this.hotLessions.addAll(lessions);
        }
        hotNeedsRefresh = true;
        notifyItemChanged(courses.size() + 1);
    }

    /**
     * Points the row's SubjectSetAdapter at the course and its Tag, then fills it from
     * subjectSetCache or from a StudySubjectSet query that matches this course by pointer. A null
     * course leaves the row unchanged.
     */
    public void bindCourseItem(final MyLessionItemHolder holder,
                               final AVObject course) {
        final SubjectSetAdapter subjectSetAdapter = holder
                .subjectSetAdapter;
        if (course != null) {
            // Marks the row with its course, so a late reply for a course it no longer shows is
            // only cached.
            holder.itemView.setTag(course.getObjectId());
            subjectSetAdapter.setCourse(course.getAVObject("Tag"));
            subjectSetAdapter.setStudyCourse(course);
            List<AVObject> results = subjectSetCache.get(course
                    .getObjectId());
            if (results != null) {
                bindSubjectSets(holder, results);
            } else {
                AVQuery<AVObject> query = new AVQuery<>("StudySubjectSet");
                query.whereEqualTo("studyCourse", AVObject
                        .createWithoutData
                                ("UserStudyCourse", course.getObjectId()));
                query.include("subjectSet");
                query.findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        // On failure nothing is cached, so the next bind of this course queries
                        // again.
                        if (e != null) {
                            ToastUtils.showToast(context, e.getMessage());
                        } else {
                            // The reply is cached even when the row has moved on, so a later bind
                            // of this course uses it without a query.
                            subjectSetCache.put(course.getObjectId(), list);
                            if (course.getObjectId().equals(holder.itemView.getTag()))
                                bindSubjectSets(holder, list);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the empty placeholder when the course has no subject sets, and gives the nested
     * adapter two lists in the same order: the subjectSet object of each record and the records
     * themselves, so index i of one matches index i of the other.
     */
    private void bindSubjectSets(MyLessionItemHolder
                                         holder, List<AVObject> results) {
        holder.emptyView.setVisibility(results.isEmpty() ? View.VISIBLE :
                View.GONE);
        List<AVObject> subjectSets = new ArrayList<>();
        for (AVObject studySubject : results) {
            subjectSets.add(studySubject.getAVObject("subjectSet"));
        }
        holder.subjectSetAdapter.setItems(subjectSets);
        holder.subjectSetAdapter.setStudyInfo(results);
        holder.subjectSetAdapter.notifyDataSetChanged();
    }

    enum ViewType {
        MY_LESSION_TITLE, MY_LESSION_ITEM, HOT_COURSE, HOT_Lession
    }

    class TitleHolder extends RecyclerView.ViewHolder {
        View addButton;

        public TitleHolder(View itemView) {
            super(itemView);
            addButton = itemView.findViewById(R
                    .id.lession_title_add_course);
            // The add button only posts an IntHolder(1) on the default EventBus; whatever
            // subscribes to that event decides what follows.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new
                            IntHolder(1));
                }
            });
        }
    }

    class HotCourseHolder extends RecyclerView.ViewHolder {

        View topContent;
        CircleImageView icon1;
        TextView name1;
        CircleImageView icon2;
        TextView name2;
        CircleImageView icon3;
        TextView name3;
        View course1;
        View course2;
        View course3;


        public HotCourseHolder(View itemView) {
            super(itemView);
            topContent = itemView.findViewById(R.id
                    .hot_lession_top_content);
            icon1 = (CircleImageView) itemView.findViewById(R.id
                    .fragment_hot_lession_course_icon_1);
            name1 = (TextView) itemView.findViewById(R.id
                    .fragment_hot_lession_course_name_1);
            icon2 = (CircleImageView) itemView.findViewById(R.id
                    .fragment_hot_lession_course_icon_2);
            name2 = (TextView) itemView.findViewById(R.id
                    .fragment_hot_lession_course_name_2);
            icon3 = (CircleImageView) itemView.findViewById(R.id
                    .fragment_hot_lession_course_icon_3);
            name3 = (TextView) itemView.findViewById(R.id
                    .fragment_hot_lession_course_name_3);
            course1 = itemView.findViewById(R.id
                    .fragment_hot_lession_course_1);
            course2 = itemView.findViewById(R.id
                    .fragment_hot_lession_course_2);
            course3 = itemView.findViewById(R.id
                    .fragment_hot_lession_course_3);

            // Each tap shows the next three hot courses and wraps past the end: with 7 courses,
            // index 6 becomes 9, then 9 - 7 = 2.
            topContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    needsRebind = true;
                    hotStartIndex += 3;
                    if (hotStartIndex >= hotCourses.size()) {
                        hotStartIndex -= hotCourses.size();
                    }
                    notifyItemChanged(courses.size() + 1);
                }
            });
        }
    }

    class HotLessionHolder extends RecyclerView.ViewHolder {

        ImageView rightIcon;
        View topContent;
        RecyclerView recycler;
        LessionAdapter hotLessionAdapter;

        public HotLessionHolder(View itemView) {
            super(itemView);

            rightIcon = (ImageView) itemView.findViewById(R.id
                    .hot_lession_right_icon);
            topContent = itemView.findViewById(R.id
                    .hot_lession_top_content);
            // Loads the next page of hot lessons and spins rightIcon until the reply arrives; taps
            // are dropped while AppUtils.checkClickInterval() returns false.
            topContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.checkClickInterval()) {
                        loadHotLessions(rightIcon);
                    }
                }
            });
            recycler = (RecyclerView) itemView.findViewById(R.id
                    .hot_lession_recycleview);
            recycler.addItemDecoration(new DividerDecoration(context));
            hotLessionAdapter = new LessionAdapter(context, recycler);
            // Auto-measure is turned on so the nested list can be measured to its content inside
            // the outer list.
            WrapContentLinearLayoutManager layoutManager = new
                    WrapContentLinearLayoutManager(AppUtils
                    .appContext);
            layoutManager.setAutoMeasureEnabled(true);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recycler.setLayoutManager(layoutManager);
            recycler.setAdapter(hotLessionAdapter);
        }
    }

    class MyLessionItemHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        CircleImageView icon;
        View topContent;
        RecyclerView subjectSetRecycler;
        SubjectSetAdapter subjectSetAdapter;
        View emptyView;

        public MyLessionItemHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R
                    .id.my_lession_item_name);
            icon = (CircleImageView) itemView.findViewById(R
                    .id.lession_item_view_icon);
            topContent = itemView.findViewById(R.id
                    .lession_item_view_top_content);
            subjectSetRecycler = (RecyclerView) itemView.findViewById(R.id
                    .my_lession_item_subject_set);
            // A course's subject sets scroll horizontally inside the course row.
            LinearLayoutManager layoutManager = new
                    LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            subjectSetRecycler.setLayoutManager(layoutManager);
            subjectSetAdapter = new
                    SubjectSetAdapter(context);
            subjectSetRecycler.setAdapter(subjectSetAdapter);
            emptyView = itemView.findViewById(R.id
                    .my_lession_item_subject_set_empty);
        }
    }

    /**
     * Builds filters from the current courses, so setCourses must run first: each course's Tag,
     * plus a Tag_2 pointer for each Tag that has a relativeTag. Every course needs a Tag, since
     * tag.getAVObject is called without a null check.
     */
    public void loadHotLessions(final View view) {
        ViewRotationHelper.startRotation(view);
        List<AVObject> courseTags = new ArrayList<>();
        List<AVObject> tagSecondarys = new ArrayList<>();
        for (int i = 0; i < courses.size(); i++) {
            AVObject course = courses.get(i);
            AVObject tag = course.getAVObject("Tag");
            courseTags.add(tag);
            AVObject tagSecondary = tag.getAVObject("relativeTag");
            if (tagSecondary != null) {
                tagSecondarys.add(AVObject.createWithoutData("Tag_2",
                        tagSecondary.getObjectId()));
            }
        }

        // Related tags first; once they run out, fall back to tags the user doesn't study
        AVQuery<AVObject> hotLessionQuery = new AVQuery<>
                ("ReadHistoryHot");
        // With no courses, neither branch applies and the query is unfiltered.
        if (!noMoreData && tagSecondarys.size() > 0) {
            hotLessionQuery.whereContainedIn("Tag", tagSecondarys);
        } else if (courseTags.size() > 0) {
            hotLessionQuery.whereNotContainedIn("Tag", courseTags);
        }
        // Pages of five, ordered by ReadAllPv from highest to lowest, starting skipCount records
        // in.
        hotLessionQuery.orderByDescending("ReadAllPv");
        hotLessionQuery.limit(5);
        hotLessionQuery.skip(skipCount);
        hotLessionQuery.include("lessionObjectId");
        hotLessionQuery.include("lessionObjectId" +
                ".ArticleData");
        hotLessionQuery
                .findInBackground(new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> results,
                                     AVException e) {
                        // view is null when the load comes from the fragment's clearData, so no
                        // spinner is stopped; the rotation is reset to 0 so the icon doesn't stop
                        // at an angle.
                        if (view != null) {
                            ViewRotationHelper.stopRotation(view);
                            view.setRotation(0.0F);
                        }
                        if (e != null) {
                            ToastUtils.showToast(context, e
                                    .getMessage());
                        } else {
                            // A page shorter than five ends the related-tag phase: e.g. 3 results
                            // set noMoreData and reset skipCount, so the next load starts at the
                            // top of the exclusion-filtered results.
                            if (results.size() < 5) {
                                noMoreData = true;
                                skipCount = 0;
                            }
                            List<AVObject> ret = new
                                    ArrayList<>();
                            // Only records whose lessionObjectId is present are kept.
                            for (AVObject result : results) {
                                AVObject lession = result
                                        .getAVObject
                                                ("lessionObjectId");
                                if (lession != null) {
                                    ret.add(lession);
                                }
                            }
                            // Advances by the number of lessons kept; after a short page the
                            // next load starts from zero.
                            if (results.size() >= 5) skipCount += ret.size();
                            // Hands the kept lessons to the hot row; an empty page leaves that row
                            // with no lessons.
                            setHotLessions(ret);
                        }
                    }
                });
    }

    /**
     * Forwards an objectId and the delete flag to the nested adapter's updateCommentCount; before
     * the hot row is first created there is no adapter, and the call does nothing.
     */
    public void updateHotLessionItem(String objectId, boolean delete) {
        if (hotLessionAdapter != null) {
            hotLessionAdapter.updateCommentCount(objectId, delete);
        }
    }

    /**
     * Lets the caller restart paging; the fragment sets it to zero before each full reload, and
     * noMoreData is not touched.
     */
    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }
}
