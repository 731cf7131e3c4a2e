package com.selvonor.handprogramlession.util;

import com.selvonor.handprogramlession.AppFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Before
    public void setUp() {
        AppFixture.reset();
    }

    @Test
    public void clickIntervalRejectsClicksWithin500msWithoutMovingTheWindow() throws Exception {
        assertTrue(AppUtils.checkClickInterval());
        assertFalse(AppUtils.checkClickInterval());
        Thread.sleep(300);
        assertFalse(AppUtils.checkClickInterval());
        Thread.sleep(300);
        assertTrue(AppUtils.checkClickInterval());
        assertFalse(AppUtils.checkClickInterval());
    }
}
