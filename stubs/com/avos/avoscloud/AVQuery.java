package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the cloud SDK's AVQuery: a query over one class of the in-process store
 * (CloudStore). The where calls are ANDed; or() joins whole queries. Without limit a find returns
 * at most 100 rows, as the service does. Each run reads the store at call time and answers later
 * on the main thread with fresh copies.
 */
public class AVQuery<T extends AVObject> {

    static final int DEFAULT_LIMIT = 100;

    enum Op {
        EQUAL, CONTAINS, MATCHES_QUERY, CONTAINED_IN, NOT_CONTAINED_IN
    }

    static final class Condition {
        final Op op;
        final String key;
        final Object value;

        Condition(Op op, String key, Object value) {
            this.op = op;
            this.key = key;
            this.value = value;
        }
    }

    final String className;
    final List<Condition> conditions = new ArrayList<Condition>();
    /** Set by or(): a row matches when any of these queries matches it. */
    List<AVQuery<T>> orQueries;
    String orderKey;
    boolean orderDescending;
    /** Negative while unset, which means DEFAULT_LIMIT. */
    int limit = -1;
    int skip;
    final Set<String> includes = new LinkedHashSet<String>();
    /** Set by AVRelation.getQuery(): only objects related to this owner under this key. */
    AVObject relationOwner;
    String relationKey;

    public AVQuery(String className) {
        this.className = className;
    }

    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        AVQuery<T> query = new AVQuery<T>(queries.isEmpty() ? null : queries.get(0).className);
        query.orQueries = new ArrayList<AVQuery<T>>(queries);
        return query;
    }

    /** A pointer value matches a pointer to the same class and id; "objectId" is a key too. */
    public AVQuery<T> whereEqualTo(String key, Object value) {
        return where(Op.EQUAL, key, value);
    }

    /** value is a regular expression that must be found in the key's string. */
    public AVQuery<T> whereContains(String key, String value) {
        return where(Op.CONTAINS, key, value);
    }

    /** The pointer under key must point at an object that the inner query matches. */
    public AVQuery<T> whereMatchesQuery(String key, AVQuery<?> query) {
        return where(Op.MATCHES_QUERY, key, query);
    }

    /** The key's value must equal one of values; pointers compare by id. */
    public AVQuery<T> whereContainedIn(String key, Collection<? extends Object> values) {
        return where(Op.CONTAINED_IN, key, new ArrayList<Object>(values));
    }

    /** The key's value must equal none of values (a missing value passes); pointers by id. */
    public AVQuery<T> whereNotContainedIn(String key, Collection<? extends Object> values) {
        return where(Op.NOT_CONTAINED_IN, key, new ArrayList<Object>(values));
    }

    public AVQuery<T> orderByAscending(String key) {
        orderKey = key;
        orderDescending = false;
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        orderKey = key;
        orderDescending = true;
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    /** Pointers on this dotted path come back with their fields; others carry class and id only. */
    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    @SuppressWarnings("unchecked")
    public void getInBackground(String objectId, final GetCallback<T> callback) {
        // The lookup runs here on the calling thread, and only the callback waits for the main
        // thread; the SDK runs the request on a background thread. The same holds for find, count
        // and deleteAll below.
        T found = null;
        AVException error = null;
        try {
            found = (T) CloudStore.get(this, objectId);
        } catch (AVException e) {
            error = e;
        }
        final T result = found;
        final AVException resultError = error;
        CloudStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, resultError);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void findInBackground(final FindCallback<T> callback) {
        List<T> found = null;
        AVException error = null;
        try {
            found = (List<T>) CloudStore.find(this);
        } catch (AVException e) {
            error = e;
        }
        final List<T> result = found;
        final AVException resultError = error;
        CloudStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, resultError);
            }
        });
    }

    /** Counts every match; skip and limit do not apply. */
    public void countInBackground(final CountCallback callback) {
        int found = 0;
        AVException error = null;
        try {
            found = CloudStore.count(this);
        } catch (AVException e) {
            error = e;
        }
        final int result = found;
        final AVException resultError = error;
        CloudStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, resultError);
            }
        });
    }

    /** Deletes the rows a find would return (so order, skip and limit apply). */
    public void deleteAllInBackground(final DeleteCallback callback) {
        AVException error = null;
        try {
            CloudStore.deleteFound(this);
        } catch (AVException e) {
            error = e;
        }
        final AVException resultError = error;
        CloudStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(resultError);
            }
        });
    }

    private AVQuery<T> where(Op op, String key, Object value) {
        // A second condition of the same kind on a key replaces the first.
        Iterator<Condition> iterator = conditions.iterator();
        while (iterator.hasNext()) {
            Condition condition = iterator.next();
            if (condition.op == op && condition.key.equals(key)) {
                iterator.remove();
            }
        }
        conditions.add(new Condition(op, key, value));
        return this;
    }
}
