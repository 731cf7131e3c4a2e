package com.avos.avoscloud;

/**
 * Stand-in for the cloud SDK's SaveCallback: the answer of AVObject.saveInBackground, null on
 * success. The stand-in store calls done later on the main thread, never inside the call.
 */
public abstract class SaveCallback {

    public abstract void done(AVException e);
}
