/*
 * Keeps app settings and small pieces of user state in one private SharedPreferences file, reached
 * through a single shared instance. Each setter writes one key with apply(), so the disk write
 * happens in the background, and each getter reads that key with a fixed default for when it is
 * absent. The user record is stored as a Gson JSON string and rebuilt on read, and an empty string
 * means there is no user. Some keys join a prefix with an id from the caller, which gives one
 * entry per course or per subject type.
 */
package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selvonor.handprogramlession.b.UserBean;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AppPrefs {

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static AppPrefs instance;

    private Context context;
    private SharedPreferences prefs;
    private Gson gson;
    /**
     * Name of the preferences file; if it changes, every value saved under the old name can no
     * longer be read.
     */
    private final String prefsName = "ZAKER_UPDATER";

    private AppPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized AppPrefs getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context instead of the caller's, so the long-lived instance
            // does not hold an Activity in memory.
            instance = new AppPrefs(context.getApplicationContext());
        }
        return instance;
    }

    public void setSubscribeTabInfo(String tabInfo) {
        // Logs the raw value at error level before storing it; the + "" prints a null value as the
        // text "null" in the log.
        Log.e("SubscribeTabInfo", tabInfo + "");
        prefs.edit().putString("SubscribeTabInfo", tabInfo).apply();
    }

    public void setBaseSubscribeTabInfo(String tabInfo) {
        Log.e("BaseSubscribeTabInfo", tabInfo + "");
        prefs.edit().putString("BaseSubscribeTabInfo", tabInfo).apply();
    }

    public void setUserInfo(UserBean userInfo) {
        // A null user is stored as an empty string, which getUserInfo reads back as no user.
        String userInfoJson = "";
        if (userInfo != null) {
            userInfoJson = gson.toJson(userInfo);
        }
        prefs.edit().putString("userInfo", userInfoJson).apply();

    }

    public UserBean getUserInfo() {
        String userInfoJson = prefs.getString("userInfo", "");

        // Empty or missing JSON returns null rather than an empty object, so callers must check
        // for null.
        if (!TextUtils.isEmpty(userInfoJson)) {
            return gson.fromJson(userInfoJson, UserBean.class);
        }

        return null;
    }

    /**
     * One-way flag: this class only ever sets it to true and has no method that clears it.
     */
    public void setShareDialogShown() {
        prefs.edit().putBoolean("HasShowShareDialog", true).apply();
    }

    public boolean isShareDialogShown() {
        return prefs.getBoolean("HasShowShareDialog", false);
    }

    public void setAppStartNum(int count) {
        prefs.edit().putInt("AppStartNum", count).apply();
    }

    public int getAppStartNum() {
        return prefs.getInt("AppStartNum", 0);
    }

    public void setNeedShowReadPercent(boolean isNeed) {
        prefs.edit().putBoolean("isNeedShowReadPercent", isNeed).apply();
    }

    public boolean isNeedShowReadPercent() {
        return prefs.getBoolean("isNeedShowReadPercent", false);
    }

    public void setNeedShowCommentBarrage(boolean isNeed) {
        prefs.edit().putBoolean("isNeedShowCommentBarrage", isNeed).apply();
    }

    public boolean isNeedShowCommentBarrage() {
        return prefs.getBoolean("isNeedShowCommentBarrage", false);
    }

    public void setLockBaseTab(boolean isLock) {
        prefs.edit().putBoolean("LockBaseTab", isLock).apply();
    }

    public boolean isDebug() {
        return prefs.getBoolean("isDebug", false);
    }

    public void setDebug(boolean isDebug) {
        prefs.edit().putBoolean("isDebug", isDebug).apply();
    }

    public void setLastTabPosition(int position) {
        prefs.edit().putInt("LastTabPosition", position).apply();
    }

    public void setCourseLessionHistory(String courseId, String lessonId) {
        // The key is the prefix plus courseId, so course "7" is stored under
        // CourseLessionHistory_7.
        prefs.edit().putString("CourseLessionHistory_" + courseId, lessonId).apply();
    }

    public String getCourseLessionHistory(String courseId) {
        // Returns an empty string when no lesson has been recorded for the course.
        return prefs.getString("CourseLessionHistory_" + courseId, "");
    }

    public void setLastAllSubjectSetPosition(String subType, int position) {
        prefs.edit().putInt("LastAllSubjectSetPosition_" + subType, position).apply();
    }

    public int getLastAllSubjectSetPosition(String subType) {
        // Returns 0 when nothing has been saved for this subType.
        return prefs.getInt("LastAllSubjectSetPosition_" + subType, 0);
    }

    /**
     * Address of the code-run service that CodeRunActivity posts to.
     */
    public String getCodeRunUrl() {
        // Returns the built-in default until setCodeRunUrl stores another value.
        return prefs.getString("CodeRunUrl", "http://203.0.113.10/ProgrammingLession/codeRun.php");
    }

    public void setCodeRunUrl(String url) {
        prefs.edit().putString("CodeRunUrl", url).apply();
    }
}
