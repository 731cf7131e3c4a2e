package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's answer listener (complete / error / cancel), as
 * QqLoginManager implements it.
 */
public interface IUiListener {

    /** Complete: the answer, a JSONObject. */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
