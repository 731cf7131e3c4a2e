/*
 * Static helpers used across screens: a debug check that combines the build's debuggable flag with
 * a stored preference, dp-to-pixel rounding, timestamp formatting, whitespace collapsing, a guard
 * against repeated clicks, and activity launches with a slide transition. appContext is a static
 * field that other helpers read, such as CounterCache and FileUtil.saveFile.
 */
package com.selvonor.handprogramlession.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.selvonor.handprogramlession.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {
    public static Context appContext;

    /**
     * Returns true only for a debuggable build; when useDebugPrefs is set, the stored isDebug
     * preference makes the final choice, so a non-debuggable build is never treated as debug
     * whatever the preference holds.
     */
    public static boolean isDebuggable(Context context, final boolean useDebugPrefs) {
        boolean debug = false;
        ApplicationInfo appInfo = context.getApplicationInfo();
        boolean isDebug = AppPrefs.getInstance(context).isDebug();
        if (appInfo != null
                && (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            if (useDebugPrefs)
                debug = isDebug;
            else
                debug = true;
        }
        return debug;
    }

    /**
     * dp 转换为 px
     */
    public static int dpToPx(final Context context, final int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds half away from zero because the int cast truncates toward zero: at density 1.5,
        // dp 3 gives 4.5 + 0.5 = 5, and dp -3 gives -4.5 - 0.5 = -5.
        final int sign = dp >= 0 ? 1 : -1;
        return (int) ((dp * scale) + sign * .5f);
    }

    public static String getCurrentTime() {
        // Creates a new formatter on every call, since SimpleDateFormat instances are not
        // thread-safe; it uses the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    public static String replaceWhitespace(String str) {
        if (str != null) {
            // Each run of whitespace, including tabs and line breaks, becomes one space; a null
            // input returns an empty string.
            Pattern p = Pattern.compile("\\s+|\t|\r|\n");
            Matcher m = p.matcher(str);
            return m.replaceAll(" ");
        }
        return "";
    }

    private static long lastClickTime;

    /**
     * Returns false for any call within 500 ms of the last accepted call. Rejected calls do not
     * move the timestamp, so steady tapping still gets through once every 500 ms. The timestamp is
     * shared by all callers.
     */
    public static boolean checkClickInterval() {
        long currentTime = System.currentTimeMillis();
        long interval = currentTime - lastClickTime;
        if (interval < 500) {
            return false;
        }

        lastClickTime = currentTime;
        return true;
    }

    public static void startActivityWithAnim(Activity activity, Intent intent) {
        if (activity != null) {
            activity.startActivity(intent);
            // Setting the transition right after startActivity applies it to this launch; a null
            // activity does nothing.
            activity.overridePendingTransition(R.anim.move_in_right,
                    R.anim.move_out_right);
        }
    }

    public static void startActivityForResultWithAnim(Activity activity, Intent intent, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
            activity.overridePendingTransition(R.anim.move_in_right,
                    R.anim.move_out_right);
        }
    }
}
