/*
 * Robolectric tests of the settings and about screens, opened from the "my" tab of MainActivity
 * through MyTabTest's openMyTab, openEntry and text helpers. Each test starts after
 * AppFixture.reset(). The logout test logs a user in first so the logout button is offered, clicks
 * it, and checks the tab header only after the same controller is paused and resumed. The switch
 * test reads the stored preference right after each setChecked call, so each switch must write to
 * AppPrefs at once and not only when the screen is left.
 */
package com.selvonor.handprogramlession;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.selvonor.handprogramlession.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.selvonor.handprogramlession.MyTabTest.openEntry;
import static com.selvonor.handprogramlession.MyTabTest.openMyTab;
import static com.selvonor.handprogramlession.MyTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Before
    public void setUp() {
        AppFixture.reset();
    }

    @Test
    public void logoutShowsTheLoginBlockAgain() {
        AppFixture.logIn("小刚");
        ActivityController<MainActivity> controller = openMyTab();
        assertEquals("小刚", text(controller.get(), R.id.my_tab_head_username));
        SettingActivity setting = openEntry(controller.get(), R.id.my_tab_setting_content, SettingActivity.class);
        View logout = setting.findViewById(R.id.setting_logout_button);
        // While a user is stored the logout button is VISIBLE; the end of this test checks that it
        // turns GONE once no user is stored.
        assertEquals(View.VISIBLE, logout.getVisibility());

        AppFixture.click(logout);
        assertTrue(setting.isFinishing());
        assertNull(AppPrefs.getInstance(setting).getUserInfo());
        // The header texts are checked only after pause().resume(), so the tab must re-read the
        // stored user when it resumes; the click alone is not expected to refresh it.
        controller.pause().resume();
        assertEquals("登录后可同步学习进度", text(controller.get(), R.id.my_tab_head_username));
        assertEquals("点击登录", text(controller.get(), R.id.my_tab_head_account));

        setting = openEntry(controller.get(), R.id.my_tab_setting_content, SettingActivity.class);
        assertEquals(View.GONE, setting.findViewById(R.id.setting_logout_button).getVisibility());
    }

    @Test
    public void switchesAreSavedAndShownAgain() {
        MainActivity main = openMyTab().get();
        SettingActivity setting = openEntry(main, R.id.my_tab_setting_content, SettingActivity.class);
        ((SwitchCompat) setting.findViewById(R.id.setting_read_percent_switch)).setChecked(true);
        assertTrue(AppPrefs.getInstance(setting).isNeedShowReadPercent());
        // This is checked before the second switch is touched, so changing one switch must leave
        // the other preference as it was.
        assertFalse(AppPrefs.getInstance(setting).isNeedShowCommentBarrage());
        ((SwitchCompat) setting.findViewById(R.id.setting_comment_barrage_switch)).setChecked(true);

        // A new SettingActivity is opened from the same MainActivity, so the checked states below
        // can only come from the saved preferences.
        setting = openEntry(main, R.id.my_tab_setting_content, SettingActivity.class);
        assertTrue(((SwitchCompat) setting.findViewById(R.id.setting_read_percent_switch)).isChecked());
        assertTrue(((SwitchCompat) setting.findViewById(R.id.setting_comment_barrage_switch)).isChecked());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = openEntry(openMyTab().get(), R.id.my_tab_about_content, AboutActivity.class);
        assertEquals("编程学习", text(about, R.id.about_app_name));
        assertEquals("版本 1.0", text(about, R.id.about_version));
    }
}
