/*
 * Lists subject sets in a RecyclerView, each row showing its name, finished count out of totalNum
 * and error count from a per-set study-info record, tinted with the course's theme colour. Callers
 * set the items, the course, the study course and the study info, then refresh the list; only
 * putStudyInfo refreshes by itself. Tapping a row opens SubjectActivity with the set, its study
 * info and the study course. When no study course is set, the tap instead asks whether to start
 * and posts StartCourseEvent, which CourseDetailActivity answers by running its enrol toggle.
 */
package com.selvonor.handprogramlession.main.CourseDetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.event.StartCourseEvent;
import com.selvonor.handprogramlession.main.Subject.SubjectActivity;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.view.AvatarTransform;
import com.selvonor.handprogramlession.view.SubjectSetTagTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SubjectSetAdapter extends RecyclerView.Adapter{

    /**
     * Enrolment record; while it is null, a tap asks to start the course instead of opening the
     * set.
     */
    private AVObject studyCourseObject;

    private ArrayList<AVObject> items = new ArrayList<AVObject>();

    private Context context;
    private AvatarTransform helperView;

    /**
     * Study info keyed by subject set object id; a set without an entry shows as not started.
     */
    private HashMap<String,AVObject> studyInfoMap;

    /**
     * Object whose themeColor tints every row; rows get no tint while it is null or the colour is
     * empty.
     */
    private AVObject courseObject;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SubjectSetViewHolder)holder,position);
    }



    public SubjectSetAdapter(Context context) {
        this.context = context;
        helperView = new AvatarTransform(this.context);
        studyInfoMap = new HashMap<String, AVObject>();
    }

    public SubjectSetViewHolder createItemHolder(ViewGroup parent, int type) {
        final View view;
        view = LayoutInflater.from(context).inflate(R.layout.subject_set_item_view, parent, false);
        return new SubjectSetViewHolder(view);
    }

    /**
     * Fills one row from the subject set at this position and its study info, and wires the tap
     * action.
     */
    public void bindItem(SubjectSetViewHolder holder,final int position) {


        final AVObject subjectSet = items.get(position);
        final String name = subjectSet.getString("name");
        // An empty name still sets blank text, so a recycled holder does not keep the previous
        // row's title.
        if(!TextUtils.isEmpty(name)){
            holder.titleView.setText(name);
        }else{
            holder.titleView.setText("");
        }
        if(courseObject!=null){
            String color = courseObject.getString("themeColor");
            if(!TextUtils.isEmpty(color)){
                holder.dividerView.setBackground(new ColorDrawable(Color.parseColor(color)));
                holder.studyTagView.setBgColor(Color.parseColor(color));
                ((GradientDrawable)holder.topContentView.getBackground()).setStroke(AppUtils.dpToPx(context,1),Color.parseColor(color));
            }

        }

        final AVObject studyInfo = studyInfoMap.get(subjectSet.getObjectId());
        if(studyInfo!=null){

            // Negative counts are shown as 0. The tag reads finished only when finishNum equals
            // totalNum: 10 of 10 gives the finished label, 3 of 10 the studying label.
            int finishNum = studyInfo.getInt("finishNum");
            int errorNum = studyInfo.getInt("errorNum");
            int totalNum = subjectSet.getInt("totalNum");
            if(finishNum<0) finishNum = 0;
            if(errorNum<0) errorNum = 0;

            holder.finishInfoView.setText("完成: "+finishNum+"/"+totalNum);
            holder.errorInfoView.setText("错题: "+errorNum+"题");
            holder.studyTagView.setVisibility(View.VISIBLE);
            holder.studyTagView.setText(finishNum==totalNum?"完成":"在学");

        }else{
            // Without study info, the tag is hidden and the row shows 0 out of totalNum with a
            // prompt to start.
            holder.studyTagView.setVisibility(View.GONE);
            holder.finishInfoView.setText("完成: 0/"+subjectSet.getInt("totalNum"));
            holder.errorInfoView.setText("快开始答题吧~");
        }

        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored unless AppUtils.checkClickInterval returns true.
                if(AppUtils.checkClickInterval()){
                    if(studyCourseObject ==null){
                        //show dialog to start study course
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("温馨提示");
                        builder.setMessage("是否开始学习该课程");
                        builder.setNegativeButton("下次吧",null);
                        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EventBus.getDefault().post(new StartCourseEvent());
                            }
                        });
                        builder.show();
                    }else{
                        Intent intent = new Intent(context, SubjectActivity.class);
                        Bundle data = new Bundle();
                        if(studyCourseObject !=null){
                            data.putParcelable("course_object_flag", studyCourseObject);
                        }
                        data.putParcelable("subject_set_object_flag", subjectSet);
                        // studyInfo is null for a set the user has not started yet.
                        data.putParcelable("study_subject_info_object_flag", studyInfo);
                        intent.putExtras(data);
                        // context is cast to Activity here, so the adapter must be built with an
                        // Activity.
                        AppUtils.startActivityWithAnim((Activity) context,intent);
                    }

                }
            }
        });

    }

    public void setStudyCourse(AVObject studyCourseObject){
        this.studyCourseObject = studyCourseObject;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null list leaves the current items unchanged; otherwise the list is replaced, and the
     * caller must refresh the view.
     */
    public void setItems(List<AVObject> result) {
        if(result!=null){
            this.items.clear();
            this.items.addAll(result);
        }
    }

    public void setCourse(AVObject courseFor){
        this.courseObject = courseFor;
    }

    /**
     * Rebuilds the map from scratch; each record's subjectSet pointer supplies the key, so a later
     * record for the same set replaces an earlier one.
     */
    public void setStudyInfo(List<AVObject> result) {
        studyInfoMap.clear();
        if(result!=null&&result.size()>0){
            for(int i = 0;i<result.size();i++){
                AVObject studyInfo = result.get(i);
                AVObject subjectSet = studyInfo.getAVObject("subjectSet");
                studyInfoMap.put(subjectSet.getObjectId(),studyInfo);
            }
        }
    }

    /**
     * Caches the row's views once per holder and sets fake bold on the title and both count texts.
     */
    static class SubjectSetViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        View dividerView;
        View topContentView;
        TextView finishInfoView;
        TextView errorInfoView;
        SubjectSetTagTextView studyTagView;
        View contentView;

        public SubjectSetViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.subject_set_item_name);
            titleView.getPaint().setFakeBoldText(true);
            dividerView = itemView.findViewById(R.id.subject_set_item_divider);
            topContentView = itemView.findViewById(R.id.subject_set_item_view_top_content);
            contentView = itemView.findViewById(R.id.subject_set_item_content_view);
            finishInfoView = (TextView) itemView.findViewById(R.id.subject_set_item_finish_info);
            finishInfoView.getPaint().setFakeBoldText(true);
            errorInfoView = (TextView) itemView.findViewById(R.id.subject_set_item_error_info);
            errorInfoView.getPaint().setFakeBoldText(true);
            studyTagView = (SubjectSetTagTextView) itemView.findViewById(R.id.subject_set_item_study_tag);

        }
    }
    /**
     * Adds or replaces one set's study info, ignoring an empty id, and then refreshes the whole
     * list.
     */
    public void putStudyInfo(String subjectSetId,AVObject newStudyInfo) {
        if(TextUtils.isEmpty(subjectSetId)) return;
        studyInfoMap.put(subjectSetId, newStudyInfo);
        notifyDataSetChanged();
    }
}
