/*
 * Runtime-permission helpers for Android 6.0 (API 23) and later. requestPermissions adds each
 * listed permission the activity does not yet hold to the shared permissionList and asks for them
 * all in one request with code 124. The answer comes back to that activity's
 * onRequestPermissionsResult. hasPermission reports true below API 23, where permissions are
 * granted at install, and otherwise reads the first entry produced by checkPermissions.
 */
package com.selvonor.handprogramlession.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * requestPermissions appends missing permissions to this list and sends its whole contents to
     * the system.
     */
    public static final List<String> permissionList = new ArrayList<String>();

    public static void requestPermissions(Activity activity) {
        if (activity == null)
            return;

        // Below API 23 permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        addPermissionIfMissing(activity, PermissionUtil.permissionList,
                Manifest.permission.INTERNET);
        addPermissionIfMissing(activity, PermissionUtil.permissionList,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPermissionIfMissing(activity, PermissionUtil.permissionList,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        addPermissionIfMissing(activity, PermissionUtil.permissionList,
                Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        addPermissionIfMissing(activity, PermissionUtil.permissionList,
                Manifest.permission.ACCESS_WIFI_STATE);
        addPermissionIfMissing(activity, PermissionUtil.permissionList,
                Manifest.permission.READ_PHONE_STATE);
        addPermissionIfMissing(activity, PermissionUtil.permissionList,
                Manifest.permission.ACCESS_NETWORK_STATE);

        // The activity's onRequestPermissionsResult must check for this same code to recognise the
        // answer.
        final int requestCode = 124;
        // this will result in a call to onRequestPermissionsResult method
        activity.requestPermissions(
                PermissionUtil.permissionList.toArray(new String[PermissionUtil.permissionList.size()]),
                requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean addPermissionIfMissing(Activity activity,
                                                  List<String> permissions, String permission) {
        // Adds the permission only when it is not granted. Returns false when it was added and the
        // system would not show a rationale, and true otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
            // Check for Rationale Option
            if (!activity.shouldShowRequestPermissionRationale(permission)) {

                return false;
            }

        }
        return true;
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        boolean[] result = checkPermissions(context, permission);
        // Returns false for a null or empty result; with a null context the array stays all false,
        // so the answer is also false.
        return result != null && result.length != 0 && result[0];
    }

    public static boolean[] checkPermissions(Context context,
                                             String... permissions) {
        boolean result[] = null;
        // The result is null when no permissions are given. With a null context every entry keeps
        // its default of false, and an empty name counts as not granted.
        if (permissions != null && permissions.length != 0) {
            result = new boolean[permissions.length];
            if (context != null) {
                for (int i = 0; i < permissions.length; i++) {
                    if (TextUtils.isEmpty(permissions[i])) {
                        result[i] = false;
                    } else {
                        if (ContextCompat.checkSelfPermission(context, permissions[i]) == PackageManager.PERMISSION_GRANTED)
                            result[i] = true;
                        else
                            result[i] = false;
                    }
                }
            }
        }
        return result;
    }
}
