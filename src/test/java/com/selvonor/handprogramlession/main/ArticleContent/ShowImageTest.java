/*
 * Robolectric tests for the image screen check two cases. Opened with an image URL, it stays open
 * with its loading view showing and closes on a tap on the image. Opened without the URL extra, it
 * closes at once.
 */
package com.selvonor.handprogramlession.main.ArticleContent;

import android.content.Intent;
import android.view.View;

import com.selvonor.handprogramlession.AppFixture;
import com.selvonor.handprogramlession.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShowImageTest {

    @Before
    public void setUp() {
        AppFixture.reset();
    }

    private static ShowImageActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImageActivity.class);
        // For null the extra is left out entirely, so the screen sees an intent without it.
        if (url != null) {
            intent.putExtra("show_image_url", url);
        }
        ShowImageActivity activity = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        AppFixture.idle();
        return activity;
    }

    @Test
    public void opensWithUrlAndClosesOnTap() {
        ShowImageActivity activity = open("http://127.0.0.1:9/a.png");
        assertFalse(activity.isFinishing());
        // Right after opening and idling, the loading view is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.show_iamge_loading).getVisibility());
        AppFixture.click(activity.findViewById(R.id.show_image_view));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesAtOnceWithoutUrl() {
        assertTrue(open(null).isFinishing());
    }
}
