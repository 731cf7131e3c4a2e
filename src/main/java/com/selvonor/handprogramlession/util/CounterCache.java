/*
 * Holds an in-memory map from string keys to integer counts in a single instance that is created
 * on first use and lost when the process ends. Empty keys are ignored on write and read as 0, and
 * keys that are not present also read as 0.
 */
package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

public class CounterCache {
    private Context context;
    private static CounterCache instance;
    private TreeMap<String, Integer> values;

    private CounterCache() {
        context = AppUtils.appContext;
        values = new TreeMap<String, Integer>();
    }

    public static CounterCache getInstance() {
        if (instance == null) {
            instance = new CounterCache();
        }
        return instance;
    }

    public void setValue(String key, int value) {
        if (TextUtils.isEmpty(key))
            return;
        // Writing 0 to an existing key removes the entry; since missing keys read as 0, callers
        // see the same value either way.
        if (values.containsKey(key) && value == 0) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public int getValue(String key) {
        if (TextUtils.isEmpty(key))
            return 0;
        int value = 0;
        if (values.containsKey(key)) {
            try {
                value = values.get(key);
            } catch (Exception e) {
                value = 0;
                e.printStackTrace();
            }
        }
        return value;
    }
}
