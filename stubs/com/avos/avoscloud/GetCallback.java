package com.avos.avoscloud;

/**
 * Stand-in for the cloud SDK's GetCallback: the answer of AVQuery.getInBackground, the object with
 * the id or an error. The stand-in store calls done later on the main thread, never inside the
 * call.
 */
public abstract class GetCallback<T extends AVObject> {

    public abstract void done(T object, AVException e);
}
