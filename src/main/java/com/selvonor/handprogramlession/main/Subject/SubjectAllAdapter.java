/*
 * Lists subjects as numbered circles whose style shows whether each was answered right, wrong or
 * not at all. The state is found by looking up the subject's object id in answerStates. Tapping a
 * circle posts a RowState carrying its position on the default EventBus. setItems and
 * setAnswerStates copy their input without notifying, while reset empties both and refreshes.
 */
package com.selvonor.handprogramlession.main.Subject;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVObject;
import com.selvonor.handprogramlession.R;
import com.selvonor.handprogramlession.a.RowState;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubjectAllAdapter extends RecyclerView.Adapter{
    static class SubjectAllViewHolder extends RecyclerView.ViewHolder{
        CircleTextView numberCircle;
        View content;

        public SubjectAllViewHolder(View itemView) {
            super(itemView);
            numberCircle = (CircleTextView)itemView.findViewById(R.id.subject_all_item);
            content = itemView.findViewById(R.id.subject_all_item_content);
        }
    }

    private Context context;
    private ArrayList<AVObject> items;
    /**
     * Maps a subject object id to true for a right answer and false for a wrong one; an id not in
     * the map counts as not done.
     */
    private HashMap<String, Boolean> answerStates;

    public SubjectAllAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        answerStates = new HashMap<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SubjectAllViewHolder)holder, position);
    }

    /**
     * viewType is ignored because there is only one row layout.
     */
    public SubjectAllViewHolder createItemHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(context).inflate(R.layout.subject_all_view_item_layout, parent, false);
        return new SubjectAllViewHolder(itemView);
    }

    public void bindItem(SubjectAllViewHolder holder, final int position){
        // Out-of-range positions leave the holder unbound.
        if (position >= 0 && position < items.size()){
            AVObject object = items.get(position);
            if (answerStates.containsKey(object.getObjectId())) {
                if (answerStates.get(object.getObjectId())) {
                    holder.numberCircle.setCircleStyle(CircleTextView.CircleStyle.isSubjectRight);
                } else {
                    holder.numberCircle.setCircleStyle(CircleTextView.CircleStyle.isSubjectError);
                }
            } else {
                holder.numberCircle.setCircleStyle(CircleTextView.CircleStyle.isSubjectUnDo);
            }
            // The label is one-based: position 0 shows 1.
            holder.numberCircle.setText(String.valueOf(position+1));
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The posted index is the zero-based position the row was bound with, one less
                    // than its label.
                    RowState rowState = new RowState();
                    rowState.setIndex(position);
                    EventBus.getDefault().post(rowState);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies the list without notifying; null or empty input clears it.
     */
    public void setItems(List<AVObject> items) {
        this.items.clear();
        if(items!=null && items.size()>0) {
            this.items.addAll(items);
        }
    }

    public void reset() {
        items.clear();
        answerStates.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the entries, so later changes to the caller's map are not seen; null or empty input
     * clears all states. It does not notify.
     */
    public void setAnswerStates(HashMap<String, Boolean> answerStates){
        this.answerStates.clear();
        if(answerStates!=null && answerStates.size()>0){
            this.answerStates.putAll(answerStates);
        }
    }
}
