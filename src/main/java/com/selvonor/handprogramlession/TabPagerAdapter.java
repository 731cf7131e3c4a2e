/*
 * Supplies the three main tabs to a ViewPager. Each fragment is created on its first request and
 * cached by position in a list, so later calls for that position return the same instance.
 */
package com.selvonor.handprogramlession;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.selvonor.handprogramlession.main.course.CourseTabFragment;
import com.selvonor.handprogramlession.main.mylession.MyLessionFragment;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * The tab count comes from this array, so positions run 0 to 2 and getPageTitle() indexes it directly.
     */
    private String[] titles = new String[]{"首页", "课程", "我的"};
    private ArrayList<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // The list grows only as positions are requested, so a position past its end is a cache
        // miss.
        if (position >= 0 && position < fragments.size()) {
            fragment = fragments.get(position);
        }
        //缓存数据，防止ViewPager每次都重新创建Fragment
        if (fragment == null) {
            if (position == 0)  //首页
                fragment = new MyLessionFragment();
            else if (position == 1) //课程
                fragment = new CourseTabFragment();
            else //我的
                fragment = new MyTabFragment();
            while (fragments.size() <= position) fragments.add(null);
            // The loop above pads with nulls up to position first. A first request for 2 turns []
            // into [null, null, tab], so set() has a slot.
            fragments.set(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
    
}
