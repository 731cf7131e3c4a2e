package com.avos.avoscloud;

import java.util.List;

/**
 * Stand-in for the cloud SDK's FindCallback: the answer of AVQuery.findInBackground, the matching
 * objects or an error. The stand-in store calls done later on the main thread, never inside the
 * call.
 */
public abstract class FindCallback<T extends AVObject> {

    public abstract void done(List<T> list, AVException e);
}
