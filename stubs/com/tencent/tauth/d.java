package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's error, handed to b_2.a(d).
 */
public class d {

    public final int errorCode;
    public final String errorMessage;

    public d(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
