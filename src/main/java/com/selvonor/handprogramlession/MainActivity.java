/*
 * Builds the tabbed main screen. A ViewPager is fed by TabPagerAdapter, and a PagerSlidingTabStrip
 * in the primary colour both mirrors and drives it. The activity stays subscribed to the default
 * EventBus from onCreate until onDestroy, so any screen or fragment can switch the visible tab by
 * posting an IntHolder.
 */
package com.selvonor.handprogramlession;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.selvonor.handprogramlession.a.IntHolder;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.PermissionUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主页面：首页、课程、我的 三个tab
 */
public class MainActivity extends BaseActivity {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tabs swipe sideways, and the start screen is not closed by a swipe.
        b(false);
        setContentView(R.layout.activity_main);

        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        int color = ContextCompat.getColor(this, R.color.colorPrimary);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.main_tab_strip);
        tabStrip.setIndicatorColor(color);
        tabStrip.setShouldExpand(true);
        // The strip takes pixel values, so each size is converted from dp first.
        tabStrip.setIndicatorHeight(AppUtils.dpToPx(this, 3));
        tabStrip.setTabPaddingLeftRight(0);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        tabStrip.setUnderlineHeight(AppUtils.dpToPx(this, 1));
        tabStrip.setTextColor(color);
        tabStrip.setTextSize(AppUtils.dpToPx(this, 15));
        // The adapter must be on the pager before the strip reads its titles.
        tabStrip.setViewPager(viewPager);

        PermissionUtil.requestPermissions(this);

        // Registered last, once viewPager is assigned, so a delivered event never finds it null.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the default bus would keep this destroyed activity referenced and keep
        // delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The value is the tab to show, e.g. 1 from the home tab's add button opens 课程.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntHolder event) {
        // ViewPager clamps the index to the adapter's range, so 5 with three tabs shows the last
        // tab and -1 shows the first.
        viewPager.setCurrentItem(event.getValue());
    }
}
