package com.tencent.connect;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.Tencent;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in SDK's user-info request: reads the profile (nickname,
 * figureurl_2) of the account that the access token belongs to, answering on the main thread.
 */
public class UserInfo {

    private final String token;

    public UserInfo(Activity activity, String token) {
        // The activity is ignored, and the token is a plain string, where the real SDK's UserInfo
        // takes a QQToken object.
        this.token = token;
    }

    /** Reads the profile: complete with it, or error when the token belongs to no account. */
    public void getUserInfo(final IUiListener listener) {
        JSONObject profile;
        try {
            profile = Tencent.profileFor(token);
        } catch (JSONException e) {
            profile = null;
        }
        final JSONObject answer = profile;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer == null) {
                    listener.onError(new UiError());
                } else {
                    listener.onComplete(answer);
                }
            }
        });
    }
}
