package com.selvonor.handprogramlession.util;

import android.content.Context;

import com.selvonor.handprogramlession.AppFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StringSetCacheTest {

    private Context context;

    @Before
    public void setUp() {
        AppFixture.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedSetSurvivesNewInstanceWithoutDuplicates() {
        StringSetCache cache = StringSetCache.getInstance(context);
        cache.addItem("tag1", "a");
        cache.addItem("tag1", "b");
        cache.addItem("tag1", "a");
        cache.addItem("tag2", "c");
        assertEquals(2, cache.getItemCount("tag1"));
        cache.saveSet("tag1");

        StringSetCache fresh = new StringSetCache(context);
        assertTrue(fresh.contains("tag1", "a"));
        assertTrue(fresh.contains("tag1", "b"));
        assertEquals(2, fresh.getItemCount("tag1"));
        // tag2 was never saved, so it is gone with the old instance.
        assertFalse(fresh.contains("tag2", "c"));
        assertEquals(0, fresh.getItemCount("tag2"));
        fresh.addItem("tag1", "c");
        fresh.saveSet("tag1");
        assertEquals(3, new StringSetCache(context).getItemCount("tag1"));
    }

    @Test
    public void emptyNamesAndItemsAreRejected() {
        StringSetCache cache = StringSetCache.getInstance(context);
        cache.addItem("tag", "");
        cache.addItem("", "a");
        assertEquals(0, cache.getItemCount("tag"));
        assertEquals(-1, cache.getItemCount(""));
        assertFalse(cache.contains("tag", null));
        assertFalse(cache.contains(null, "a"));
    }
}
