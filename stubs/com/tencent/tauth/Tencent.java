package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in SDK's entry class (Tencent, also called c_2 in the first commit).
 * It knows no account of its own: a test or run sets one with setAccount before it logs in;
 * with none set, login is cancelled. Answers arrive on the main thread, posted.
 */
public class Tencent {

    /** Lifetime of a token handed out by login, in seconds. */
    private static final long EXPIRES_IN = 90L * 24 * 60 * 60;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static String accountOpenId;
    private static String accountToken;
    private static String accountNickname;
    private static String accountAvatarUrl;

    private String openId;
    private String accessToken;

    /**
     * Sets the one account that login answers for, as a test or run chooses it; a null openId
     * removes it.
     */
    public static synchronized void setAccount(String openId, String accessToken, String nickname, String avatarUrl) {
        accountOpenId = openId;
        accountToken = openId == null ? null : accessToken;
        accountNickname = openId == null ? null : nickname;
        accountAvatarUrl = openId == null ? null : avatarUrl;
    }

    /**
     * The profile of the account that the token belongs to, or null when it belongs to none
     * (read by com.tencent.connect.UserInfo).
     */
    public static synchronized JSONObject profileFor(String token) throws JSONException {
        if (token == null || accountOpenId == null || !token.equals(accountToken)) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("ret", 0);
        json.put("nickname", accountNickname);
        json.put("figureurl_2", accountAvatarUrl);
        return json;
    }

    public static Tencent createInstance(String appId, Context context) {
        // The app id and context are ignored, so any id gives a working instance, unlike the real
        // SDK, which binds the instance to that app id.
        return new Tencent();
    }

    /**
     * Login here opens no screen, so no activity result is ever its own.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /** Completes for the account set with setAccount, cancels without one. */
    public void login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject answer;
        synchronized (Tencent.class) {
            answer = accountOpenId == null ? null : new JSONObject();
            try {
                if (answer != null) {
                    answer.put("ret", 0);
                    answer.put("openid", accountOpenId);
                    answer.put("access_token", accountToken);
                    answer.put("expires_in", String.valueOf(EXPIRES_IN));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (answer == null) {
                    listener.onCancel();
                } else {
                    listener.onComplete(answer);
                }
            }
        });
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** The token, with its lifetime in seconds. */
    public void setAccessToken(String accessToken, String expiresIn) {
        // expiresIn is ignored in this stub, unlike the real SDK, which records the token's expiry
        // from it.
        this.accessToken = accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    /** The access token, which UserInfo reads the profile with. */
    public String getQQToken() {
        // This returns the plain token string, where the real SDK returns a QQToken object.
        return accessToken;
    }
}
