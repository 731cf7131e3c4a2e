package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's answer listener (complete / error / cancel), as
 * QqLoginManager implements it.
 */
public interface b_2 {

    /** Complete: the answer, a JSONObject. */
    void a(Object response);

    /** Error. */
    void a(d error);

    /** Cancel. */
    void a();
}
