/*
 * Carries a LoginState and an optional AVObject as a message; each constructor sets one field and
 * leaves the other at its default.
 */
package com.selvonor.handprogramlession.a;

import com.avos.avoscloud.AVObject;

public class LoginEvent {

    public static enum LoginState {
        isLogin,
        isLoginOut,
        isChangeData
    }

    /**
     * With no state given, the event reports isChangeData.
     */
    private LoginState state = LoginState.isChangeData;
    private AVObject object;

    public LoginEvent() {
    }

    public LoginEvent(AVObject object) {
        this.object = object;
    }

    public LoginEvent(LoginState state) {
        this.state = state;
    }

    public LoginState getState() {
        return state;
    }

    public AVObject getObject() {
        return object;
    }
}
