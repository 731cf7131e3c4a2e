/*
 * Starts MainActivity under Robolectric and checks the tab strip and pager through their visible
 * texts. The first test covers both ways the tab changes: the home tab's add button through the
 * event bus, and a tap on the strip. The second recreates the activity, as a rotation does, and
 * checks that the pager still builds pages afterwards.
 */
package com.selvonor.handprogramlession;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        AppFixture.reset();
    }

    /** Job 1: the main screen with its three tabs; the home tab's add button shows 课程. */
    @Test
    public void startsOnHomeAndAddButtonShowsCourses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs the lifecycle through resume, and idle then runs what it posted, such as
        // fragment transactions.
        AppFixture.idle();
        View strip = activity.findViewById(R.id.main_tab_strip);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_view_pager);
        assertNotNull(AppFixture.findText(strip, "首页"));
        assertNotNull(AppFixture.findText(strip, "课程"));
        assertNotNull(AppFixture.findText(strip, "我的"));
        assertEquals(0, pager.getCurrentItem());

        // The button lives on the home page, so the activity can only find it once page 0 has been
        // created.
        AppFixture.click(activity.findViewById(R.id.lession_title_add_course));
        // click() idles, so the main-thread event delivery has already switched the pager here.
        assertEquals(1, pager.getCurrentItem());
        AppFixture.click(AppFixture.findText(strip, "我的"));
        assertEquals(2, pager.getCurrentItem());
    }

    /** After the screen is recreated (e.g. turned) the tabs not yet made are still made on demand. */
    @Test
    public void recreatedScreenStillOpensEveryTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppFixture.idle();
        controller.recreate();
        AppFixture.idle();
        MainActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_view_pager);
        AppFixture.click(AppFixture.findText(activity.findViewById(R.id.main_tab_strip), "我的"));
        assertEquals(2, pager.getCurrentItem());
        // Two or more attached pages after moving to the last tab show the pager made views after
        // the restore instead of staying empty.
        assertTrue(pager.getChildCount() >= 2);
    }
}
