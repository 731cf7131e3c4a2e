package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Stand-in for the cloud service behind com.avos.avoscloud: the store itself, kept in memory for
 * the app process (className -> objectId -> row). A row keeps its fields in stored form: a
 * pointer is class and id, a relation is the target class and the related ids. Reads build fresh
 * AVObject copies, so a change reaches the store only through a save. All work runs under one
 * lock at call time; the SDK classes post the answers to the main thread (post).
 */
final class CloudStore {

    private static final Object LOCK = new Object();
    private static final Map<String, LinkedHashMap<String, Row>> CLASSES =
            new HashMap<String, LinkedHashMap<String, Row>>();
    /** The last id handed out; ids are never reused, not even after a clear. */
    private static long lastId;
    /** Time of the last save; each save is stamped later, so saves order by their dates. */
    private static long lastSaveTime;

    private CloudStore() {
    }

    static final class Row {
        final String className;
        final String objectId;
        Date createdAt;
        Date updatedAt;
        final LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();

        Row(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }
    }

    static final class Pointer {
        final String className;
        final String objectId;

        Pointer(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }
    }

    static final class Relation {
        String targetClass;
        final LinkedHashSet<String> ids = new LinkedHashSet<String>();
    }

    /** Runs r later on the main thread. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Empties the store, as at the start of a new app process. */
    static void clear() {
        synchronized (LOCK) {
            CLASSES.clear();
        }
    }

    // ---------------------------------------------------------------- writes

    /**
     * A new object (no id) becomes a row with all its fields, a fresh id and createdAt = updatedAt.
     * An object with an id writes only the fields put since it was read; the row must exist.
     */
    static void save(AVObject object) throws AVException {
        // No access rules are checked, so any object can be read, saved or deleted; the service
        // applies ACLs and class permissions.
        synchronized (LOCK) {
            saveLocked(object);
        }
    }

    private static void saveLocked(AVObject object) throws AVException {
        Row row = null;
        if (object.objectId != null) {
            row = row(object.className, object.objectId);
            if (row == null) {
                throw notFound();
            }
        }
        Set<String> keys = row == null ? object.data.keySet() : object.dirty;
        // Converted first, so a failure leaves the row as it was.
        Map<String, Object> changes = new LinkedHashMap<String, Object>();
        for (String key : keys) {
            if (!object.data.containsKey(key)) {
                continue;
            }
            Object value = object.data.get(key);
            if (value instanceof AVRelation) {
                AVRelation<?> relation = (AVRelation<?>) value;
                Relation stored = new Relation();
                Object old = row == null ? null : row.data.get(key);
                if (old instanceof Relation) {
                    stored.targetClass = ((Relation) old).targetClass;
                    stored.ids.addAll(((Relation) old).ids);
                }
                if (stored.targetClass == null) {
                    stored.targetClass = relation.targetClass;
                }
                for (AVObject member : relation.pending) {
                    if (member.objectId == null) {
                        saveLocked(member);
                    }
                    stored.ids.add(member.objectId);
                }
                changes.put(key, stored);
            } else {
                changes.put(key, toStored(value, true));
            }
        }
        lastSaveTime = Math.max(System.currentTimeMillis(), lastSaveTime + 1);
        Date now = new Date(lastSaveTime);
        if (row == null) {
            row = new Row(object.className, newId());
            row.createdAt = now;
            table(object.className).put(row.objectId, row);
        }
        row.data.putAll(changes);
        row.updatedAt = now;
        object.objectId = row.objectId;
        object.createdAt = new Date(row.createdAt.getTime());
        object.updatedAt = new Date(now.getTime());
        object.dirty.clear();
        for (Object value : object.data.values()) {
            if (value instanceof AVRelation) {
                ((AVRelation<?>) value).pending.clear();
            }
        }
    }

    /** Removes the rows of the objects; one already gone (or never saved) is skipped. */
    static void delete(Collection<? extends AVObject> objects) {
        synchronized (LOCK) {
            for (AVObject object : objects) {
                if (object != null && object.objectId != null) {
                    Map<String, Row> table = CLASSES.get(object.className);
                    if (table != null) {
                        table.remove(object.objectId);
                    }
                }
            }
        }
    }

    static void deleteFound(AVQuery<?> query) throws AVException {
        synchronized (LOCK) {
            for (Row row : page(query)) {
                CLASSES.get(row.className).remove(row.objectId);
            }
        }
    }

    // ---------------------------------------------------------------- reads

    static AVObject get(AVQuery<?> query, String objectId) throws AVException {
        synchronized (LOCK) {
            Row row = query.className == null || objectId == null ? null : row(query.className, objectId);
            if (row == null) {
                throw notFound();
            }
            return toObject(row, query.includes);
        }
    }

    static List<AVObject> find(AVQuery<?> query) throws AVException {
        synchronized (LOCK) {
            List<AVObject> result = new ArrayList<AVObject>();
            for (Row row : page(query)) {
                result.add(toObject(row, query.includes));
            }
            return result;
        }
    }

    static int count(AVQuery<?> query) throws AVException {
        synchronized (LOCK) {
            return matches(query).size();
        }
    }

    /** The matches in the query's order, after skip and limit. */
    private static List<Row> page(AVQuery<?> query) throws AVException {
        List<Row> rows = matches(query);
        if (query.orderKey != null) {
            final String key = query.orderKey;
            final boolean descending = query.orderDescending;
            Collections.sort(rows, new Comparator<Row>() {
                @Override
                public int compare(Row a, Row b) {
                    int c = compareValues(field(a, key), field(b, key));
                    return descending ? -c : c;
                }
            });
        }
        int limit = query.limit < 0 ? AVQuery.DEFAULT_LIMIT : query.limit;
        int from = Math.min(Math.max(query.skip, 0), rows.size());
        int to = Math.min(from + limit, rows.size());
        return new ArrayList<Row>(rows.subList(from, to));
    }

    /** Every row the query matches, in the order the rows were created. */
    private static List<Row> matches(AVQuery<?> query) throws AVException {
        List<Row> candidates;
        if (query.orQueries != null) {
            Set<String> ids = new HashSet<String>();
            for (AVQuery<?> part : query.orQueries) {
                for (Row row : matches(part)) {
                    ids.add(row.objectId);
                }
            }
            candidates = new ArrayList<Row>();
            for (Row row : rows(query.className)) {
                if (ids.contains(row.objectId)) {
                    candidates.add(row);
                }
            }
        } else if (query.relationOwner != null) {
            candidates = related(query);
        } else {
            candidates = rows(query.className);
        }
        List<Row> result = new ArrayList<Row>();
        for (Row row : candidates) {
            if (matchesAll(row, query.conditions)) {
                result.add(row);
            }
        }
        return result;
    }

    private static List<Row> related(AVQuery<?> query) {
        List<Row> result = new ArrayList<Row>();
        AVObject owner = query.relationOwner;
        Row ownerRow = owner.objectId == null ? null : row(owner.className, owner.objectId);
        Object value = ownerRow == null ? null : ownerRow.data.get(query.relationKey);
        if (value instanceof Relation) {
            Relation relation = (Relation) value;
            String target = query.className != null ? query.className : relation.targetClass;
            for (String id : relation.ids) {
                Row row = target == null ? null : row(target, id);
                if (row != null) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static boolean matchesAll(Row row, List<AVQuery.Condition> conditions) throws AVException {
        for (AVQuery.Condition condition : conditions) {
            if (!matches(row, condition)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(Row row, AVQuery.Condition condition) throws AVException {
        Object value = field(row, condition.key);
        switch (condition.op) {
            case EQUAL:
                return same(value, toStored(condition.value, false), true);
            case CONTAINS:
                return value instanceof String
                        && pattern((String) condition.value).matcher((String) value).find();
            case MATCHES_QUERY:
                if (!(value instanceof Pointer)) {
                    return false;
                }
                Pointer pointer = (Pointer) value;
                AVQuery<?> inner = (AVQuery<?>) condition.value;
                if (!pointer.className.equals(inner.className)) {
                    return false;
                }
                for (Row match : matches(inner)) {
                    if (match.objectId.equals(pointer.objectId)) {
                        return true;
                    }
                }
                return false;
            case CONTAINED_IN:
                return value != null && containedIn(value, (Collection<?>) condition.value);
            case NOT_CONTAINED_IN:
                return value == null || !containedIn(value, (Collection<?>) condition.value);
            default:
                return false;
        }
    }

    private static boolean containedIn(Object value, Collection<?> values) {
        for (Object item : values) {
            if (same(value, toStored(item, false), false)) {
                return true;
            }
        }
        return false;
    }

    private static Pattern pattern(String regex) throws AVException {
        try {
            return Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new AVException(AVException.INVALID_QUERY, "Invalid regular expression: " + regex);
        }
    }

    /** objectId, createdAt and updatedAt are fields as well. */
    private static Object field(Row row, String key) {
        if ("objectId".equals(key)) {
            return row.objectId;
        } else if ("createdAt".equals(key)) {
            return row.createdAt;
        } else if ("updatedAt".equals(key)) {
            return row.updatedAt;
        }
        return row.data.get(key);
    }

    /** Stored-form equality; numbers by value, pointers by id (and by class when asked). */
    private static boolean same(Object a, Object b, boolean pointerClass) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Pointer && b instanceof Pointer) {
            Pointer pa = (Pointer) a;
            Pointer pb = (Pointer) b;
            return pa.objectId != null && pa.objectId.equals(pb.objectId)
                    && (!pointerClass || pa.className.equals(pb.className));
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a.equals(b);
    }

    /** Missing values sort first in ascending order (last in descending). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Pointer && b instanceof Pointer) {
            return ((Pointer) a).objectId.compareTo(((Pointer) b).objectId);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.getClass().getName().compareTo(b.getClass().getName());
    }

    // ---------------------------------------------------------------- conversions

    /**
     * A local value in stored form: an AVObject becomes a pointer. When saving, a new (unsaved)
     * object is saved first so that the pointer has an id; a query value is only compared.
     */
    private static Object toStored(Object value, boolean saving) {
        if (value instanceof AVObject) {
            AVObject object = (AVObject) value;
            if (saving && object.objectId == null) {
                try {
                    saveLocked(object);
                } catch (AVException e) {
                    // A new object always saves; only an id without a row fails, and this has none.
                }
            }
            return new Pointer(object.className, object.objectId);
        } else if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** A fresh copy of the row; pointers on the include paths carry their row's current fields. */
    private static AVObject toObject(Row row, Set<String> includes) {
        AVObject object = AVObject.createWithoutData(row.className, row.objectId);
        object.createdAt = new Date(row.createdAt.getTime());
        object.updatedAt = new Date(row.updatedAt.getTime());
        for (Map.Entry<String, Object> entry : row.data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Relation) {
                object.data.put(key, new AVRelation<AVObject>(object, key, ((Relation) value).targetClass));
            } else {
                object.data.put(key, toLocal(value, subPaths(includes, key)));
            }
        }
        return object;
    }

    /** null when key is not included; otherwise the include paths below key (maybe empty). */
    private static Set<String> subPaths(Set<String> includes, String key) {
        Set<String> result = null;
        for (String path : includes) {
            if (path.equals(key)) {
                if (result == null) {
                    result = new HashSet<String>();
                }
            } else if (path.startsWith(key + ".")) {
                if (result == null) {
                    result = new HashSet<String>();
                }
                result.add(path.substring(key.length() + 1));
            }
        }
        return result;
    }

    private static Object toLocal(Object value, Set<String> includes) {
        if (value instanceof Pointer) {
            Pointer pointer = (Pointer) value;
            Row target = includes == null ? null : row(pointer.className, pointer.objectId);
            return target != null ? toObject(target, includes)
                    : AVObject.createWithoutData(pointer.className, pointer.objectId);
        } else if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    // ---------------------------------------------------------------- rows

    private static Row row(String className, String objectId) {
        Map<String, Row> table = CLASSES.get(className);
        return table == null ? null : table.get(objectId);
    }

    private static List<Row> rows(String className) {
        Map<String, Row> table = className == null ? null : CLASSES.get(className);
        return table == null ? new ArrayList<Row>() : new ArrayList<Row>(table.values());
    }

    private static LinkedHashMap<String, Row> table(String className) {
        LinkedHashMap<String, Row> table = CLASSES.get(className);
        if (table == null) {
            table = new LinkedHashMap<String, Row>();
            CLASSES.put(className, table);
        }
        return table;
    }

    /** 24 hex digits of a process-wide counter, so unique over the whole store. */
    private static String newId() {
        // Ids here are consecutive counter values, so they sort in creation order; the service
        // does not hand out a plain counter.
        return String.format("%024x", ++lastId);
    }

    private static AVException notFound() {
        return new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.");
    }
}
