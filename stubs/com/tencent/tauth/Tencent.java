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
     * (read by com.tencent.connect.a_2).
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

    /** Create. */
    public static Tencent a(String appId, Context context) {
        return new Tencent();
    }

    /**
     * Activity results handed on. Login here opens no screen, so no result is ever its own.
     */
    public static boolean a(int requestCode, int resultCode, Intent data, b_2 listener) {
        return false;
    }

    /** Login: completes for the account set with setAccount, cancels without one. */
    public void a(Activity activity, String scope, final b_2 listener) {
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
                    listener.a();
                } else {
                    listener.a(answer);
                }
            }
        });
    }

    /** Set open id. */
    public void a(String openId) {
        this.openId = openId;
    }

    /** Set access token, with its lifetime in seconds. */
    public void a(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }

    /** Open id. */
    public String b() {
        return openId;
    }

    /** The access token. */
    public String c() {
        return accessToken;
    }
}
