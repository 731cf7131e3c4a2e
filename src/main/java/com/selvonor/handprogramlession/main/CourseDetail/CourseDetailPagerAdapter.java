/*
 * Feeds the course detail pager with two pages, a SubjectSetFragment and an ArticleListFragment,
 * each created with the tag and, when known, the study-course record as arguments. A
 * position-to-fragment map lets updateCourse push a new record, or null, into pages that already
 * exist.
 */
package com.selvonor.handprogramlession.main.CourseDetail;

import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.avos.avoscloud.AVObject;
import com.selvonor.handprogramlession.main.Lession.ArticleListFragment;

public class CourseDetailPagerAdapter extends FragmentStatePagerAdapter {

    private static final String[] TITLES = {"题库","教程"};
    private AVObject tagObject;
    private AVObject courseObject;

    /**
     * Maps position to fragment, filled by getItem and instantiateItem; a position has no entry
     * until its page is created.
     */
    private SparseArray<Fragment> fragments;

    public CourseDetailPagerAdapter(FragmentManager fm, AVObject tagObject, AVObject courseObject) {
        super(fm);
        this.tagObject = tagObject;
        this.courseObject = courseObject;
        fragments = new SparseArray<Fragment>();
    }

    /**
     * Position 0 is the subject set page and position 1 the article list; the course argument is
     * added only when a record is known.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        if(position==0){
            fragment = new SubjectSetFragment();
        }else if(position==1){
            fragment = new ArticleListFragment();
        }
        fragments.put(position,fragment);
        Bundle data = new Bundle();
        data.putParcelable("tag_object_flag", tagObject);
        if(courseObject!=null){
            data.putParcelable("course_object_flag", courseObject);
        }
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages the fragment manager restores after the activity is recreated skip getItem, so
        // every page is kept here as well.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position,fragment);
        return fragment;
    }

    /**
     * Stores the course for pages created later and forwards it to pages that already exist; the
     * instanceof checks skip positions that have no fragment yet.
     */
    public void updateCourse(AVObject course){
        this.courseObject = course;
        if(fragments.get(0) instanceof SubjectSetFragment){
            ((SubjectSetFragment)fragments.get(0)).updateStudyCourse(courseObject);
        }
        if(fragments.get(1) instanceof ArticleListFragment){
            ((ArticleListFragment)fragments.get(1)).setCourse(courseObject);
        }
    }
    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from TITLES for positions 0 and 1; any other position falls back to the
        // superclass title.
        return position >= 0 && position < TITLES.length ? TITLES[position] : super.getPageTitle(position);
    }
}
