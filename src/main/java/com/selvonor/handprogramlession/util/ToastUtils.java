package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.support.annotation.StringRes;

public class ToastUtils {

    /**
     * Defaults to the short duration.
     */
    public static void showToast(Context context, String msg) {
        showToastWithDuration(context, msg, false);
    }

    /**
     * true selects LENGTH_LONG and false selects LENGTH_SHORT.
     */
    public static void showToastWithDuration(Context context, String msg, boolean duration) {
        com.c.a.h.a(com.c.a.f.a(context).a(msg).a(
                duration ? com.c.a.f.a_2.LENGTH_LONG : com.c.a.f.a_2.LENGTH_SHORT));
    }

    public static void showToastRes(Context context, @StringRes int resId) {
        showToastResWithDuration(context, resId, false);
    }

    public static void showToastResWithDuration(Context context, @StringRes int resId, boolean duration) {
        // resId must be a valid string resource, or getString throws.
        showToastWithDuration(context, context.getString(resId), duration);
    }

    public static android.support.v7.app.b_2.a_2 createAlertDialog(Context context, String title, String message) {
        android.support.v7.app.b_2.a_2 dialog = new android.support.v7.app.b_2.a_2(context);
        dialog.a(title);
        dialog.b(message);
        return dialog;
    }
}
