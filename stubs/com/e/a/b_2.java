package com.e.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's page and session tracker: it only logs what it is told.
 */
public class b_2 {

    private static final String TAG = "Analytics";

    /** Page start. */
    public static void a(String page) {
        Log.d(TAG, "page start " + page);
    }

    /** Page end. */
    public static void b(String page) {
        Log.d(TAG, "page end " + page);
    }

    /** Session resume. */
    public static void b(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    /** Session pause. */
    public static void a(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    /** Event. */
    public static void a(Context context, String eventId) {
        Log.d(TAG, "event " + eventId + " in " + context.getClass().getSimpleName());
    }
}
