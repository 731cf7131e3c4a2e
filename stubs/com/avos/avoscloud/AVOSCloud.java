package com.avos.avoscloud;

import android.content.Context;

/**
 * Stand-in for the cloud SDK's AVOSCloud entry point. initialize keeps the application context
 * (CustomReceiver builds its notification from it) and starts the in-process store empty, as a
 * new app process starts with nothing saved; the app id and key reach no server.
 */
public class AVOSCloud {

    public static Context applicationContext;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        CloudStore.clear();
    }
}
