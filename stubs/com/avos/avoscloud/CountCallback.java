package com.avos.avoscloud;

/**
 * Stand-in for the cloud SDK's CountCallback: the answer of AVQuery.countInBackground, the number
 * of matches or an error. The stand-in store calls done later on the main thread, never inside
 * the call.
 */
public abstract class CountCallback {

    public abstract void done(int count, AVException e);
}
