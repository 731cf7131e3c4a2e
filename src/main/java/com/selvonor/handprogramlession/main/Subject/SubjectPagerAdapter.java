/*
 * Supplies ViewPager pages, one SubjectItemView per subject, each bound once with the subject and
 * the saved answer found by the subject's object id. Built views are cached by position and
 * survive destroyItem, so paging back reuses the same view instead of binding again. An answer
 * appears only if setAnswers ran before its page was first built. reset clears the cache, items
 * and answers together.
 */
package com.selvonor.handprogramlession.main.Subject;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubjectPagerAdapter extends PagerAdapter {
    /**
     * Maps a page position to the view built for it; entries are removed only by reset.
     */
    private HashMap<Integer, SubjectItemView> viewCache;
    /**
     * Maps a subject object id to the saved answer text.
     */
    private HashMap<String, String> answers;
    private Context context;
    ArrayList<AVObject> items = new ArrayList<AVObject>();

    public SubjectPagerAdapter(Context context){
        this.context = context;
        viewCache = new HashMap<>();
        answers = new HashMap<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity is the whole test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        SubjectItemView itemView = null;
        // An out-of-range position adds nothing and returns null.
        if (position >= 0 && position < items.size()){
            if(viewCache.containsKey(position)){
                itemView = viewCache.get(position);
            }
            if(itemView==null){
                itemView = new SubjectItemView(context);
                AVObject object = items.get(position);
                itemView.bindSubject(object, answers.get(object.getObjectId()));
                viewCache.put(position, itemView);
            }
            // addView throws for a child that already has a parent, so a cached view that is still
            // attached is removed from the container first.
            if(itemView.getParent()!=null){
                container.removeView(itemView);
            }
            container.addView(itemView);
        }
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object itemView) {
        // The view is taken out of the container but kept in viewCache for later reuse.
        SubjectItemView item = null;
        if(viewCache.containsKey(position)){
            item = viewCache.get(position);
        }
        if(item != null){
            container.removeView(item);
        }
    }

    public AVObject getSubject(int index) {
        if (index >= 0 && index < items.size()){
            return items.get(index);
        }
        return null;
    }

    /**
     * viewCache is left as it is, so pages already built keep their old subject until reset;
     * nothing is notified.
     */
    public void setItems(List<AVObject> items) {
        this.items.clear();
        if(items!=null && items.size()>0) {
            this.items.addAll(items);
        }
    }

    public void reset() {
        viewCache.clear();
        items.clear();
        answers.clear();
        notifyDataSetChanged();
    }

    /**
     * Each answer object's subject pointer gives the key and its answer string the value, and a
     * later entry for the same subject replaces an earlier one. Views already cached keep the
     * answer they were bound with.
     */
    public void setAnswers(List<AVObject> answerList) {
        answers.clear();
        if(answerList!=null && answerList.size()>0){
            for(int i=0; i<answerList.size(); i++){
                AVObject temp = answerList.get(i);
                AVObject subject = temp.getAVObject("subject");
                answers.put(subject.getObjectId(), temp.getString("answer"));
            }
        }
    }
}
