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
        com.nispok.snackbar.SnackbarManager.show(com.nispok.snackbar.Snackbar.with(context).text(msg).duration(
                duration ? com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_LONG : com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_SHORT));
    }

    public static void showToastRes(Context context, @StringRes int resId) {
        showToastResWithDuration(context, resId, false);
    }

    public static void showToastResWithDuration(Context context, @StringRes int resId, boolean duration) {
        // resId must be a valid string resource, or getString throws.
        showToastWithDuration(context, context.getString(resId), duration);
    }

    public static android.support.v7.app.AlertDialog.Builder createAlertDialog(Context context, String title, String message) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        return dialog;
    }
}
