package com.selvonor.handprogramlession.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.event.UnlockEvent;
import com.selvonor.handprogramlession.util.AppPrefs;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockViewTest {

    private Activity activity;
    private BaseTabUnlockView unlockView;
    private final int[] unlocks = new int[1];

    @Before
    public void setUp() {
        AppFixture.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppPrefs.getInstance(activity).setLockBaseTab(true);
        unlockView = new BaseTabUnlockView(activity);
        unlockView.setListener(new BaseTabUnlockView.UnlockListener() {
            @Override
            public void onUnlock() {
                unlocks[0]++;
            }
        });
        activity.setContentView(unlockView);
        AppFixture.idle();
    }

    private boolean locked() {
        SharedPreferences prefs = activity.getSharedPreferences("ZAKER_UPDATER", 0);
        return prefs.getBoolean("LockBaseTab", false);
    }

    /** Runs what the view posted for later, up to the given delay. */
    private static void waitMillis(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void buttonSharesAndUnlocks() {
        ViewGroup content = (ViewGroup) unlockView.getChildAt(0);
        AppFixture.click(content.getChildAt(1));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertFalse(locked());
        assertTrue(AppPrefs.getInstance(activity).isShareDialogShown());
        waitMillis(2900);
        assertEquals(0, unlocks[0]);
        waitMillis(200);
        assertEquals(1, unlocks[0]);
    }

    @Test
    public void unlockEventHidesTheOverlay() {
        EventBus.getDefault().post(new UnlockEvent());
        AppFixture.idle();
        assertEquals(View.GONE, unlockView.getVisibility());
        assertFalse(locked());
        waitMillis(3000);
        assertEquals(1, unlocks[0]);

        ((ViewGroup) unlockView.getParent()).removeView(unlockView);
        assertFalse(EventBus.getDefault().isRegistered(unlockView));
    }
}
