/*
 * Runs a share prompt that can appear in any subclass. onTrimMemory marks that the app went to the
 * background, and the next onResume in any subclass clears that mark, bumps a start counter kept
 * in AppPrefs and may call showShareDialog. The static pending flag is the only state the
 * activities share; the counter and the shown-once flag live in AppPrefs. Subclasses also get an
 * up button that finishes, a soft-keyboard hider and a status-bar colour helper that picks its
 * method by API level.
 */
package com.selvonor.handprogramlession;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.selvonor.handprogramlession.event.ShareAppEvent;
import com.selvonor.handprogramlession.util.AppPrefs;
import com.selvonor.handprogramlession.util.DeviceInfo;
import com.selvonor.handprogramlession.util.EventTracker;
import com.selvonor.handprogramlession.util.MarketUtil;
import com.selvonor.handprogramlession.util.ShareUtil;
import com.tencent.tauth.Tencent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

/**
 * Base for the app's activities. It keeps a Context, runs the once-only share prompt after a
 * return from background, forwards results to Tencent.onActivityResultData and plays a slide
 * animation on every finish.
 */
public class BaseActivity extends a.a.a.b_2 {

    /**
     * Static, so all activities share it: whichever one gets TRIM_MEMORY_UI_HIDDEN sets it, and
     * the next one to resume clears it.
     */
    protected static boolean shareDialogPending = false;   //是否需要显示分享对话框

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(
            boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 隐藏键盘
     */
    public static void HideKeyboard(View v) {
        // The service and the window token both come from v, so any view on the screen works.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //显示分享对话框
        if (shareDialogPending) {
            // Counts returns from the background, not resumes in general, because this runs only
            // after onTrimMemory set the flag. Example: a stored 2 gives 2 + 1 = 3 > 2, so the
            // third return shows the prompt, while a stored 0 or 1 does not. The count is written
            // back whether or not the prompt showed.
            int appStartNum = AppPrefs.getInstance(this).getAppStartNum();
            if (appStartNum + 1 > 2) showShareDialog();
            AppPrefs.getInstance(this).setAppStartNum(appStartNum + 1);
        }
        // Cleared on each resume, so moving between activities inside the app is not taken as a
        // return.
        shareDialogPending = false;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // UI_HIDDEN arrives once none of the app's UI is visible, which this code takes as going
        // to the background.
        if (level == TRIM_MEMORY_UI_HIDDEN) {   //应用退到后台
            shareDialogPending = true;
        }
    }

    protected void showShareDialog() {
        // The flag is saved before the dialog appears, so a dismissal, or a process that dies with
        // the dialog open, still counts as shown.
        if (!AppPrefs.getInstance(this).isShareDialogShown()) {    //在整个app生命周期，只显示一次
            AppPrefs.getInstance(this).setShareDialogShown();
            //腾讯渠道引导用户去应用市场好评；其他渠道引导用户分享给好友
            final boolean isTencent = "tencent".equals(DeviceInfo.getInstance().channel);
            HashMap<String, String> params = new HashMap<>();
            params.put("isShareApp", isTencent ? "false" : "true");
            EventTracker.trackEvent(this, "SHARE_DIALOG_SHOW", params);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(isTencent ? R.string.dialog_to_appstore : R.string.dialog_share_app_title));
            builder.setPositiveButton(isTencent ? "现在就去" : "分享", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isTencent) { //去应用商店给好评
                        EventTracker.trackEvent(BaseActivity.this, "CLICK_DIALOG_TO_APPSTORE_BUTTON");
                        MarketUtil.openMarket(BaseActivity.this);
                    } else {    //分享给好友或朋友圈
                        EventTracker.trackEvent(BaseActivity.this, "CLICK_DIALOG_SHARE_APP_BUTTON");
                        ShareUtil.share(BaseActivity.this, "分享应用", getString(R.string.share_app_content));
                        EventBus.getDefault().post(new ShareAppEvent());
                    }
                }
            });
            builder.setNegativeButton("不用了", null);
            // The dialog can't be cancelled and the negative button has no listener, so the two
            // buttons are the only way out, and "不用了" just closes it.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Without window focus, for example while a dialog covers the activity, the up
                // press is consumed and the activity does not finish.
                if (!hasWindowFocus()) return true;
                finish();
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish(), so the slide plays on each finish, including an early
        // one from a subclass's onCreate.
        overridePendingTransition(R.anim.move_in_left, R.anim.move_out_left);
    }

    /**
     * 状态栏 设置颜色
     */
    protected void setStatusBarColor(String color) {
        // On Lollipop and later the window paints the bar itself, which needs the translucent flag
        // off and the system-bar-background flag on. Older releases get a tinted view from
        // SystemBarTintManager instead. Color.parseColor throws IllegalArgumentException for a
        // string it can't parse, such as one missing the "#".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(color));
        } else {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(Color.parseColor(color));
        }
    }
}
