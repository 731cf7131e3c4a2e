/*
 * Adapter listing courses from AVObjects in a RecyclerView with a single view type. setCourses
 * copies a fetched list into the adapter's own list and redraws everything; each bound item shows
 * the course name, its logo loaded with Glide and its theme colour as the circle fill. Tapping an
 * item opens CourseDetailActivity with the course passed as a Parcelable, which needs the
 * adapter's context to be an Activity.
 */
package com.selvonor.handprogramlession.main.course;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.bumptech.glide.Glide;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.main.CourseDetail.CourseDetailActivity;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.view.LoadingHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CourseListAdapter extends RecyclerView.Adapter{

    private Context context;
    private LoadingHelper loadingHelper;
    /**
     * Owned by the adapter; setCourses copies into it rather than keeping the caller's list.
     */
    private ArrayList<AVObject> courses;

    public CourseListAdapter(Context context){
        this.courses = new ArrayList<>();
        this.context = context;
        this.loadingHelper = new LoadingHelper(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        // There is a single item layout, so viewType plays no part.
        return createCourseViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        bindCourse((CourseViewHolder) holder, position);
    }

    public CourseViewHolder createCourseViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.course_list_item, parent, false);
        return new CourseViewHolder(view);
    }

    public void bindCourse(CourseViewHolder holder, int position){
        final AVObject course = courses.get(position);
        String name = course.getString("name");
        if(!TextUtils.isEmpty(name)){
            holder.nameView.setText(name);
        }else{
            // Clearing the text keeps a recycled holder from showing the previous course's name.
            holder.nameView.setText("");
        }

        String logo = course.getString("logo");
        if(!TextUtils.isEmpty(logo)){
            Glide.with(context).load(logo).dontAnimate().into(holder.logoView);
        }else{
            // Drops the previous course's logo and any load still pending for it.
            Glide.clear(holder.logoView);
        }

        String themeColor = course.getString("themeColor");
        // themeColor must be a colour string that Color.parseColor accepts, such as "#3F51B5".
        holder.logoView.setFillColor(Color.parseColor(themeColor));

        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is ignored unless a context is present and AppUtils.checkClickInterval
                // returns true.
                if(context == null || !AppUtils.checkClickInterval()){
                    return;
                }

                Intent intent = new Intent(context, CourseDetailActivity.class);
                Bundle bundle = new Bundle();
                // The course is passed as a Parcelable under the key "tag_object_flag".
                bundle.putParcelable("tag_object_flag", course);
                intent.putExtras(bundle);

                // The cast requires the adapter to be constructed with an Activity as its context.
                AppUtils.startActivityWithAnim((Activity) context, intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    /**
     * A null list is ignored and the current items stay; otherwise the contents are replaced and
     * every row is rebound.
     */
    public void setCourses(List<AVObject> courses){
        if(courses != null){
            this.courses.clear();
            this.courses.addAll(courses);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the views looked up once per inflated item so bindCourse can reuse them.
     */
    static class CourseViewHolder extends RecyclerView.ViewHolder {

        CircleImageView logoView;
        TextView nameView;
        View contentView;

        public CourseViewHolder(View view){
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.course_item_name);
            this.logoView = (CircleImageView) view.findViewById(R.id.course_item_icon);
            this.contentView = view.findViewById(R.id.course_item_content_view);
        }
    }
}
