/*
 * Shows brief messages as snackbars from the Snackbar library rather than as platform toasts, and
 * builds simple alert dialogs with a title and a message.
 */
package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

public class ToastUtils {

    public static void showToast(Context context, String msg) {
        showToastWithDuration(context, msg, false);
    }

    /**
     * The boolean sets the length: true gives LENGTH_LONG and false gives LENGTH_SHORT.
     */
    public static void showToastWithDuration(Context context, String msg, boolean duration) {
        SnackbarManager.show(Snackbar.with(context).text(msg).duration(
                duration ? Snackbar.SnackbarDuration.LENGTH_LONG : Snackbar.SnackbarDuration.LENGTH_SHORT));
    }

    public static void showToastRes(Context context, @StringRes int resId) {
        showToastResWithDuration(context, resId, false);
    }

    public static void showToastResWithDuration(Context context, @StringRes int resId, boolean duration) {
        // Turns the string resource into text first, then goes through the same snackbar path as
        // plain strings.
        showToastWithDuration(context, context.getString(resId), duration);
    }

    public static AlertDialog.Builder createAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // The builder is returned without being shown, so callers can add buttons and then call
        // show() themselves.
        return dialog;
    }
}
