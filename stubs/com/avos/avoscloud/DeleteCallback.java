package com.avos.avoscloud;

/**
 * Stand-in for the cloud SDK's DeleteCallback: the answer of a delete, null on success. The
 * stand-in store calls done later on the main thread, never inside the call.
 */
public abstract class DeleteCallback {

    public abstract void done(AVException e);
}
