package com.stats.event;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the event-statistics SDK's EventAgent: it only logs each event.
 */
public class EventAgent {

    public static void onEvent(Context context, String eventId, HashMap<String, String> params, int count) {
        Log.d("EventAgent", eventId + " x" + count + (params == null ? "" : " " + params));
    }
}
