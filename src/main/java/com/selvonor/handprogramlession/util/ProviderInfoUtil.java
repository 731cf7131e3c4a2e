/*
 * Looks up the telephony service on every call and reads the operator name from it. Nothing is
 * cached, so the result follows the current network.
 */
package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 运营商信息
 */
public class ProviderInfoUtil {

    /**
     * The name of the current network operator, "" when the device has no telephony service.
     */
    public static String getProviderInfo(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        return telephonyManager.getNetworkOperatorName();
    }
}
