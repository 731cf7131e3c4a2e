/*
 * Returns fixed name strings. The first three methods give a test variant when
 * AppUtils.isDebuggable, with the stored debug preference consulted, reports true, and the normal
 * name otherwise. getLessionSimilarityName and getSsoUserName return the same name in both cases.
 */
package com.selvonor.handprogramlession.util;

import android.content.Context;

public class TagUtils {

    public static String getTagName(Context context) {
        if (AppUtils.isDebuggable(context, true)) {
            return "TagTest";
        } else {
            return "Tag_2";
        }
    }

    public static String getLessionTagName(Context context) {
        if (AppUtils.isDebuggable(context, true)) {
            return "LessionTagTest";
        } else {
            return "Lession_Tag";
        }
    }

    public static String getLessionName(Context context) {
        if (AppUtils.isDebuggable(context, true)) {
            return "LessionTest";
        } else {
            return "Lession_2";
        }
    }

    public static String getLessionSimilarityName(Context context) {
        if (AppUtils.isDebuggable(context, true)) {

        }
        return "LessionSimilarity";
    }

    public static String getSsoUserName(Context context) {
        return "SsoUser";
    }
}
