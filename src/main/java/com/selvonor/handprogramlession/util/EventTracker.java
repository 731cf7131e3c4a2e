/*
 * Forwards analytics events to EventAgent.onEvent, dropping calls that have a null context or an
 * empty event id. The overload without params passes null for them, and both pass 1 as the last
 * argument.
 */
package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.text.TextUtils;

import com.stats.event.EventAgent;

import java.util.HashMap;

public class EventTracker {
    public static void trackEvent(Context context, String eventId, HashMap<String, String> params) {
        if (context != null && !TextUtils.isEmpty(eventId)) {
            EventAgent.onEvent(context, eventId, params, 1);
        }
    }

    public static void trackEvent(Context context, String eventId) {
        if (context != null && !TextUtils.isEmpty(eventId)) {
            EventAgent.onEvent(context, eventId, null, 1);
        }
    }
}
