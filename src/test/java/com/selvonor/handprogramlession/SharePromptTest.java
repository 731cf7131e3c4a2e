/*
 * Robolectric tests of the prompt MainActivity shows on coming back from the background: a share
 * prompt by default, and a market-review prompt once the application's DEV meta-data entry is
 * changed. comeBack acts out one return by calling onTrimMemory with a level, then taking the
 * controller through pause, stop, restart, start and resume, and it returns the latest
 * AlertDialog. The tests count which returns show the prompt, follow its positive button to the
 * started intent, and check that once the prompt has been shown no new dialog replaces it, even
 * for a newly built activity.
 */
package com.selvonor.handprogramlession;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharePromptTest {

    /**
     * Each test sets this before calling comeBack, which always acts on the current controller.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        AppFixture.reset();
    }

    /** The app goes to background (or only trims memory at the given level) and comes back. */
    private AlertDialog comeBack(int trimLevel) {
        controller.get().onTrimMemory(trimLevel);
        controller.pause().stop().restart().start().resume();
        AppFixture.idle();
        // ShadowAlertDialog keeps the latest dialog across calls, so null means no dialog has been
        // shown yet, and getting the same object back means no new one was created.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void promptAppearsOnTheThirdReturnFromBackgroundOnce() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(comeBack(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN));
        // Only TRIM_MEMORY_UI_HIDDEN counts as going to the background: this RUNNING_LOW return
        // and the plain pause/resume below are not counted, so the UI_HIDDEN calls are returns one
        // to three and the prompt first appears on the third.
        assertNull(comeBack(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW));
        controller.pause().resume();
        assertNull(comeBack(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN));

        AlertDialog prompt = comeBack(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        MainActivity main = controller.get();
        assertEquals(main.getString(R.string.dialog_share_app_title), shadowOf(prompt).getMessage().toString());
        assertEquals("分享", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Earlier started intents are cleared so that getNextStartedActivity below returns the one
        // the positive button starts.
        shadowOf(main).clearNextStartedActivities();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent under EXTRA_INTENT, and that intent's EXTRA_TEXT must
        // be the share_app_content string.
        assertEquals(main.getString(R.string.share_app_content),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Three more returns give back the same dialog object, so after it has been shown the
        // prompt is not built a second time.
        for (int i = 0; i < 3; i++) {
            assertSame(prompt, comeBack(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN));
        }
        // A newly built MainActivity does not prompt again either, so the shown-once state
        // outlives the activity instance.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(prompt, comeBack(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN));
    }

    @Test
    public void tencentChannelAsksForAReviewInTheMarket() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo.metaData;
        // The meta-data Robolectric holds for the package is changed before the activity is built,
        // so MainActivity sees the new DEV value from its start.
        metaData.putString("DEV", "tencent");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Two counted returns, so the third one below is the one that shows the review prompt
        // instead of the share prompt.
        for (int i = 0; i < 2; i++) comeBack(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        AlertDialog prompt = comeBack(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(controller.get().getString(R.string.dialog_to_appstore), shadowOf(prompt).getMessage().toString());
        shadowOf(controller.get()).clearNextStartedActivities();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        Intent market = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The positive button opens the market details page for the app's own package name.
        assertEquals("market://details?id=" + pkg, market.getDataString());
    }
}
