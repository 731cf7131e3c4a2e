package com.selvonor.handprogramlession;

import android.support.v4.a.j;
import android.support.v4.a.o;
import android.support.v4.a.s;

import com.selvonor.handprogramlession.main.course.CourseTabFragment;
import com.selvonor.handprogramlession.main.mylession.MyLessionFragment;

import java.util.ArrayList;

public class TabPagerAdapter extends s {
    /**
     * The tab count comes from this array, so positions run 0 to 2 and c() indexes it directly.
     */
    private String[] titles = new String[]{"首页", "课程", "我的"};
    private ArrayList<j> fragments;

    public TabPagerAdapter(o fm) {
        super(fm);
        fragments = new ArrayList<>();
    }

    @Override
    public j a(int position) {
        j fragment = null;
        // A position outside the list is treated as not yet created.
        if (position >= 0 && position < fragments.size()) {
            fragment = fragments.get(position);
        }
        //缓存数据，防止ViewPager每次都重新创建Fragment
        if (fragment == null) {
            // Any position other than 0 or 1 gets a MyTabFragment.
            if (position == 0)  //首页
                fragment = new MyLessionFragment();
            else if (position == 1) //课程
                fragment = new CourseTabFragment();
            else //我的
                fragment = new MyTabFragment();
            fragments.add(position, fragment);
        }
        return fragment;
    }

    @Override
    public int b() {
        return titles.length;
    }

    @Override
    public CharSequence c(int position) {
        return titles[position];
    }
    
}
