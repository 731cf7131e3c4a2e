package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud SDK's AVRelation: a many-to-many field of an owner object. add only
 * marks the object on the owner's copy; the store joins it when the owner is saved. getQuery
 * reads the related objects stored for the owner, and its where calls narrow them further.
 */
public class AVRelation<T extends AVObject> {

    final AVObject owner;
    final String key;
    /** Class of the related objects; null until known from the store or from a first add. */
    String targetClass;
    /** Objects added since the owner was read or saved. */
    final List<AVObject> pending = new ArrayList<AVObject>();

    AVRelation(AVObject owner, String key, String targetClass) {
        this.owner = owner;
        this.key = key;
        this.targetClass = targetClass;
    }

    public void add(T object) {
        pending.add(object);
        if (targetClass == null) {
            targetClass = object.className;
        }
        owner.dirty.add(key);
    }

    public AVQuery<T> getQuery() {
        AVQuery<T> query = new AVQuery<T>(targetClass);
        query.relationOwner = owner;
        query.relationKey = key;
        return query;
    }
}
