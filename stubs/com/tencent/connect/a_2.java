package com.tencent.connect;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.Tencent;
import com.tencent.tauth.b_2;
import com.tencent.tauth.d;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in SDK's user-info request: reads the profile (nickname,
 * figureurl_2) of the account that the access token belongs to, answering on the main thread.
 */
public class a_2 {

    private final String token;

    public a_2(Activity activity, String token) {
        this.token = token;
    }

    /** Reads the profile: complete with it, or error when the token belongs to no account. */
    public void a(final b_2 listener) {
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
                    listener.a(new d());
                } else {
                    listener.a(answer);
                }
            }
        });
    }
}
