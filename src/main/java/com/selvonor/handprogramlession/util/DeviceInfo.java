/*
 * Collects app meta-data and device identifiers once into an immutable, process-wide singleton.
 * init must run before getInstance, which otherwise throws; getInstance then builds the object
 * lazily under double-checked locking. Construction reads manifest meta-data through the inner
 * AppMetaData and queries Build, Wi-Fi, telephony and /proc/cpuinfo. It derives appKey and
 * deviceKey by hashing with Md5Util. The device id falls back from IMEI to the serial property,
 * then to the MAC address on older releases, and finally to the UDID from UdidBuilder.
 */
package com.selvonor.handprogramlession.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceInfo {
    /**
     * Set only by init. The constructor and the deviceId field initializer both read it, so it
     * must be set before the first getInstance call.
     */
    private static Context appContext;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile DeviceInfo instance;

    public final String channel;
    public final String appVersion;
    public final String packageVersionName;
    public final String clientVersion;
    public final String appName;
    public final boolean  skipNewUserGuide;
    public final String platform;
    public final String macAddress;
    public final String model;
    public final String osVersion;
    public final String releaseVersion;
    public final String screenSizeTag;
    /**
     * Runs as a field initializer, before the constructor body, so deviceId is already set when
     * appKey and deviceKey are derived from it below.
     */
    public final String deviceId = resolveDeviceId(appContext);
    public final String udid;
    public final String appKey;
    public final boolean statEnabled;
    public final int uninstallListener;
    public final int postListDefaultSort;
    public final String deviceKey;
    public final String providerInfo;
    public final String cpuSerial;
    public final String manufacturer;
    public final int sdkInt;

    private DeviceInfo() {
        // AppMetaData reads the manifest in its own constructor, so its fields are ready to copy
        // as soon as this returns.
        AppMetaData metaResolver = new AppMetaData();

        channel = metaResolver.channel;
        appVersion = metaResolver.version;
        clientVersion = metaResolver.clientVersion;
        packageVersionName = metaResolver.versionName;
        appName = metaResolver.appName;
        skipNewUserGuide = metaResolver.skipNewUserGuide;
        // This fixed value is also the first input to makeSignature, so changing it changes
        // appKey.
        platform = "AndroidPhone";
        macAddress = getMacAddress(appContext);
        model = getModel();
        releaseVersion = getReleaseVersion();
        osVersion = getOSVersion();
        screenSizeTag = getScreenSizeTag(appContext);
        udid = UdidBuilder.getUdid(appContext);
        // Needs channel and clientVersion assigned above and deviceId from its initializer; moving
        // this line higher would hash unset values.
        appKey = makeSignature(platform, channel, deviceId, clientVersion);
        statEnabled = metaResolver.statOn;
        uninstallListener = metaResolver.uninstallListener;
        postListDefaultSort = metaResolver.postListDefaultSort;
        deviceKey = buildKeyPart(deviceId, udid);
        providerInfo = ProviderInfoUtil.getProviderInfo(appContext);
        cpuSerial = readCpuSerial();
        manufacturer = Build.MANUFACTURER;
        sdkInt = Build.VERSION.SDK_INT;
    }

    public static void init(Context mAppContext) {
        // Keeps the application context rather than the one passed in, so the static field does
        // not hold an Activity. Calling init again after an instance exists changes only this
        // field; the built values stay as they are.
        appContext = mAppContext.getApplicationContext();

    }

    public static DeviceInfo getInstance() {
        if (appContext == null) {
            throw new IllegalArgumentException("mAppContext must not be null");
        }
        // First check skips locking once built; the second check inside the lock stops two threads
        // from both constructing.
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }

        return instance;
    }

    private final String buildKeyPart(String deviceId, String udid) {
        StringBuffer tmpBuffer = new StringBuffer();
        // Joins udid, the letter S and Md5Util.md5Short of deviceId. For example, udid "abc" gives
        // "abcS" followed by that short hash.
        tmpBuffer.append(udid).append("S").append(Md5Util.md5Short(deviceId));
        return tmpBuffer.toString();
    }

    private final String makeSignature(String platForm, String channel, String device_id, String clientVersion) {
        String signature = "";
        // Concatenates the four inputs in a fixed order and lowercases them. A null input appends
        // as the text "null".
        String source = (new StringBuffer()).append(platForm).append(channel).append(device_id).append(clientVersion).toString().toLowerCase(Locale.CHINA);
        String salt = "YOUR_SIGNATURE_SALT";
        // The salted source is hashed, and then the hex output is hashed twice more, each round
        // taking the previous hex string as input.
        String tmp = Md5Util.md5Hex(source + salt);
        tmp = Md5Util.md5Hex(tmp);
        tmp = Md5Util.md5Hex(tmp);
        // If hashing yields an empty string, the signature stays empty. Otherwise it is the first
        // 8 characters of the uppercased hex.
        if (!TextUtils.isEmpty(tmp)) {
            signature = tmp.toUpperCase(Locale.CHINA);
            signature = signature.substring(0, 8);
        }
        return signature;
    }

    private final String getScreenSizeTag(Context context) {
        String ret = null;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Maps the pixel width to a bucket: up to 400 gives 320_480, 401 to 600 gives 480_800, 601
        // to 900 gives 720_1280, and above 900 gives 1080_1920. For example, 720 falls in the 480
        // to 720 branch, is above 600, and yields 720_1280. Every int width matches a branch, so
        // null is never returned.
        if (width <= 320)
            ret = "320_480";
        else if (width <= 480 && width > 320) {
            if (width > 320 && width <= 400)
                ret = "320_480";
            else if (width > 400 && width <= 480)
                ret = "480_800";
        } else if (width <= 720 && width > 480) {
            if (width > 480 && width <= 600)
                ret = "480_800";
            else if (width > 600 && width <= 720)
                ret = "720_1280";
        } else if (width <= 1080 && width > 720) {
            if (width > 720 && width <= 900)
                ret = "720_1280";
            else if (width > 900 && width <= 1080)
                ret = "1080_1920";
        } else if (width > 1080) {
            ret = "1080_1920";
        }
        return ret;
    }

    private final String resolveDeviceId(Context context) {
        // An empty IMEI, when the permission is missing, fails isValidId and moves on to the
        // serial property.
        String result = getImei(context);
        if (!isValidId(result)) {
            result = getSerialProp();
            if (!isValidId(result)) {
                // The MAC address is tried only below API level M. A valid one is returned
                // prefixed with getOSVersion and a dot.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    result = getMacAddress(context);
                    if (isValidId(result)) {
                        result = getOSVersion() + "." + result;
                        return result;
                    }
                }

                // Last resort is the persisted UDID, which is the same value stored in udid.
                result = UdidBuilder.getUdid(context);
            }
        }
        return result;
    }

    private String getOSVersion() {
        // For example, release "9" and model "Pixel 3" give "9_Pixel3".
        return getReleaseVersion() + "_" + getModel();
    }

    private String getReleaseVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    private String getModel() {

        String model = Build.MODEL;
        if (model != null) {
            // The pattern removes every whitespace run, so "Pixel 3 XL" becomes "Pixel3XL".
            model = model.trim().replaceAll("\\s*", "");
        } else {
            model = "";
        }
        return model;
    }

    private String getMacAddress(Context context) {
        String mac = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // Returns null when there is no connection info, which isValidId rejects.
        if (info != null) {
            mac = info.getMacAddress();
        }
        return mac;
    }

    private String getSerialProp() {
        String serial = "";
        try {
            // Reads the ro.serialno system property through reflection on the hidden
            // SystemProperties class.
            Class clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", new Class[]{String.class});
            // The method is static, so the receiver passed to invoke is ignored.
            serial = (String) method.invoke(clazz, new Object[]{"ro.serialno"});
        } catch (Exception e) {
            e.printStackTrace();
            // Any Exception or Error, for example the class being unavailable, gives null so the
            // caller falls through to the next source.
            serial = null;
        } catch (Error e) {
            e.printStackTrace();
            serial = null;
        }

        return serial;
    }

    private final boolean isValidId(String deviceId) {
        // An id is valid only if it is non-empty, longer than 4 characters, and not one character
        // repeated.
        boolean result = !TextUtils.isEmpty(deviceId) && deviceId.length() > 4;

        if (result) {
            result = true;

            try {
                // an id made of one repeated character is not valid
                char token = deviceId.charAt(0);
                // Builds a regex such as "0{15}" for "000000000000000", which matches and so marks
                // the id invalid. If the first character is a regex metacharacter such as '(', the
                // pattern fails to compile and the catch below treats the id as invalid.
                result = !Pattern.matches(token + "{" + deviceId.length() + "}", deviceId);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    private String readCpuSerial() {
        // Returned unchanged when the file is missing or has no Serial line.
        String serialStr = "0000000000000000";
        BufferedReader br = null;
        try {
            String str = "/proc/cpuinfo";
            File file = new File(str);

            if (file.exists()) {
                br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    // The last line containing "Serial" wins. The value kept is everything after
                    // its first colon, including any leading spaces.
                    if (line.indexOf("Serial") != -1)
                        serialStr = line.substring(line.indexOf(":") + 1, line.length());
                }

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return serialStr;
    }

    public static String getImei(Context context) {
        String imei = null;
        // Returns an empty string rather than null when the permission check fails or the
        // telephony call throws.
        if (PermissionUtil.hasReadPhoneStatePermission(context)) {
            try {
                TelephonyManager mTelephonyMgn = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = mTelephonyMgn.getDeviceId();
            } catch (Exception e) {

            }

        }
        if (imei == null) {
            imei = "";
        }
        return imei;
    }

    /**
     * Non-static inner class that reads the app's manifest meta-data and package version once,
     * from its constructor.
     */
    private class AppMetaData {
        private String channel;
        private boolean statOn;
        private String version;
        private String clientVersion;
        private String appName;
        private boolean skipNewUserGuide = false;
        private int uninstallListener;
        private int postListDefaultSort;
        private String versionName;

        public AppMetaData() {
            loadMetaData();
        }

        void loadMetaData() {
            ApplicationInfo appInfo = null;
            try {
                PackageManager pm = appContext.getPackageManager();
                final String packageName = appContext.getPackageName();
                appInfo = pm.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);

                // channel is always empty at this point. It is read first as a string and then, if
                // still empty, as an int.
                if (TextUtils.isEmpty(channel)) {
                    try {
                        channel = appInfo.metaData.getString("DEV");
                    } catch (Exception e) {
                        Log.d("AppMetaDataResolver", "dev isn't String type");
                    }
                }

                if (TextUtils.isEmpty(channel)) {
                    try {
                        // Bundle.getInt returns 0 for a missing key, so a manifest without DEV
                        // leaves channel as "0".
                        channel = String.valueOf(appInfo.metaData.getInt("DEV"));
                    } catch (Exception e) {
                        Log.d("AppMetaDataResolver", "dev isn't Int type");
                    }
                }

                // A missing APP_NAME becomes the text "null". If the app has no meta-data bundle,
                // this first unguarded read throws into the outer catch, leaving the remaining
                // fields at their defaults.
                appName = String.valueOf(appInfo.metaData.getString("APP_NAME"));
                statOn = appInfo.metaData.getBoolean("baidu_mob_stat_on", false);

                // The float is turned into text, so 1.5 gives "1.5" and a missing key gives "0.0".
                version = String.valueOf(appInfo.metaData.getFloat("VERSION"));
                try {
                    clientVersion = appInfo.metaData.getString("app_version");
                } catch (Exception e) {
                    Log.d("AppMetaDataResolver", "clientVersion isn't String type , cause: " + e.getCause());
                }

                if (TextUtils.isEmpty(clientVersion)) {
                    try {
                        // Fallback for a numeric app_version. For example, 2.1 gives "2.1", and a
                        // missing key gives "0.0".
                        clientVersion = String.valueOf(appInfo.metaData.getFloat("app_version"));
                    } catch (Exception e) {
                        Log.d("AppMetaDataResolver", "clientVersion isn't Float type , cause: " + e.getCause());
                    }
                }
                uninstallListener = appInfo.metaData.getInt("uninstall_listener");
                postListDefaultSort = appInfo.metaData.getInt("POST_LIST_DEFAULT_SORT");

                skipNewUserGuide = appInfo.metaData.getBoolean("SKIP_NEW_USER_GUIDE", false);

                // versionName comes from the package itself rather than from meta-data.
                PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
                if (pinfo != null) {
                    versionName = pinfo.versionName;
                }


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
