/*
 * Runs once per process before any activity is created. Screens can therefore rely on
 * AppUtils.appContext and DeviceInfo being set.
 */
package com.selvonor.handprogramlession;

import android.app.Application;

import com.avos.avoscloud.AVOSCloud;
import com.selvonor.handprogramlession.util.AppUtils;
import com.selvonor.handprogramlession.util.DeviceInfo;

/**
 * Sets up the process-wide state the screens read: the app context, device info, the crash
 * handler and the cloud store.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.appContext = getApplicationContext();
        DeviceInfo.init(this);
        // Installed here so that an uncaught exception on any thread gets a report, as
        // CrashReportTest checks.
        CrashHandler.getInstance().init(this);
        AVOSCloud.initialize(this, "YOUR_APP_ID", "YOUR_APP_KEY");
    }
}
