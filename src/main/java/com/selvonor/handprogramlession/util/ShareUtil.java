/*
 * Wraps a plain-text ACTION_SEND intent in a chooser, so the user picks an app each time. The
 * inner intent travels in the chooser's EXTRA_INTENT.
 */
package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.content.Intent;

/**
 * 分享工具：调起系统分享选择框
 */
public class ShareUtil {

    /**
     * Offers the text to every app that takes plain text; the title heads the chooser.
     */
    public static void share(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
