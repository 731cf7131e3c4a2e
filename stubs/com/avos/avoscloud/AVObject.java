package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the cloud SDK's AVObject: one row of a class in the in-process store (CloudStore).
 * An object is a local copy; put changes only the copy, and a save sends the fields put since the
 * copy was read (all fields for a new object). A field holding an AVObject is kept in the store as
 * a pointer (class and id). It is Parcelable, so it can travel in Bundles and saved state with its
 * class, id, dates and fields.
 */
public class AVObject implements Parcelable {

    private static final int T_NULL = 0;
    private static final int T_STRING = 1;
    private static final int T_INT = 2;
    private static final int T_DOUBLE = 4;
    private static final int T_BOOLEAN = 6;
    private static final int T_DATE = 7;
    private static final int T_OBJECT = 8;
    private static final int T_RELATION = 10;

    String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    final LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
    /** Keys put (or relations added to) since the copy was read or saved. */
    final Set<String> dirty = new HashSet<String>();

    public AVObject(String className) {
        this.className = className;
    }

    /** A pointer to the stored object: class and id, no fields until it is read. */
    public static AVObject createWithoutData(String className, String objectId) {
        AVObject object = new AVObject(className);
        object.objectId = objectId;
        return object;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        dirty.add(key);
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object value = data.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public Date getDate(String key) {
        Object value = data.get(key);
        return value instanceof Date ? (Date) value : null;
    }

    public AVObject getAVObject(String key) {
        Object value = data.get(key);
        return value instanceof AVObject ? (AVObject) value : null;
    }

    /** The relation kept under key; the same instance each time, so add reaches the next save. */
    @SuppressWarnings("unchecked")
    public <T extends AVObject> AVRelation<T> getRelation(String key) {
        Object value = data.get(key);
        if (value instanceof AVRelation) {
            return (AVRelation<T>) value;
        }
        AVRelation<T> relation = new AVRelation<T>(this, key, null);
        data.put(key, relation);
        return relation;
    }

    public String getObjectId() {
        return objectId;
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        AVException error = null;
        try {
            // The save runs at once on the calling thread, and only the callback is deferred to
            // the main thread; the SDK sends the save over the network on a background thread.
            CloudStore.save(this);
        } catch (AVException e) {
            error = e;
        }
        if (callback != null) {
            final AVException result = error;
            CloudStore.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(result);
                }
            });
        }
    }

    public void deleteInBackground(final DeleteCallback callback) {
        List<AVObject> one = new ArrayList<AVObject>();
        one.add(this);
        deleteAllInBackground(one, callback);
    }

    public static void deleteAllInBackground(List<? extends AVObject> objects, final DeleteCallback callback) {
        CloudStore.delete(objects);
        if (callback != null) {
            CloudStore.post(new Runnable() {
                @Override
                public void run() {
                    // The callback always gets null here, even for objects that were never saved
                    // or are already gone, while the SDK reports a failed delete through it.
                    callback.done(null);
                }
            });
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        dest.writeString(objectId);
        writeDate(dest, createdAt);
        writeDate(dest, updatedAt);
        dest.writeStringList(new ArrayList<String>(dirty));
        dest.writeInt(data.size());
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            dest.writeString(entry.getKey());
            writeValue(dest, entry.getValue(), flags);
        }
    }

    public static final Parcelable.Creator<AVObject> CREATOR = new Parcelable.Creator<AVObject>() {
        @Override
        public AVObject createFromParcel(Parcel source) {
            return readObject(source);
        }

        @Override
        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };

    private static AVObject readObject(Parcel source) {
        AVObject object = new AVObject(source.readString());
        object.objectId = source.readString();
        object.createdAt = readDate(source);
        object.updatedAt = readDate(source);
        List<String> dirtyKeys = new ArrayList<String>();
        source.readStringList(dirtyKeys);
        object.dirty.addAll(dirtyKeys);
        int size = source.readInt();
        for (int i = 0; i < size; i++) {
            String key = source.readString();
            object.data.put(key, readValue(source, object, key));
        }
        return object;
    }

    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
    }

    private static Date readDate(Parcel source) {
        long time = source.readLong();
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    private static void writeValue(Parcel dest, Object value, int flags) {
        if (value == null) {
            dest.writeInt(T_NULL);
        } else if (value instanceof String) {
            dest.writeInt(T_STRING);
            dest.writeString((String) value);
        } else if (value instanceof Integer) {
            dest.writeInt(T_INT);
            dest.writeInt((Integer) value);
        } else if (value instanceof Double) {
            dest.writeInt(T_DOUBLE);
            dest.writeDouble((Double) value);
        } else if (value instanceof Boolean) {
            dest.writeInt(T_BOOLEAN);
            dest.writeInt((Boolean) value ? 1 : 0);
        } else if (value instanceof Date) {
            dest.writeInt(T_DATE);
            dest.writeLong(((Date) value).getTime());
        } else if (value instanceof AVObject) {
            dest.writeInt(T_OBJECT);
            ((AVObject) value).writeToParcel(dest, flags);
        } else {
            AVRelation<?> relation = (AVRelation<?>) value;
            dest.writeInt(T_RELATION);
            dest.writeString(relation.targetClass);
            dest.writeInt(relation.pending.size());
            for (AVObject item : relation.pending) {
                item.writeToParcel(dest, flags);
            }
        }
    }

    private static Object readValue(Parcel source, AVObject owner, String key) {
        int type = source.readInt();
        switch (type) {
            case T_STRING:
                return source.readString();
            case T_INT:
                return source.readInt();
            case T_DOUBLE:
                return source.readDouble();
            case T_BOOLEAN:
                return source.readInt() != 0;
            case T_DATE:
                return new Date(source.readLong());
            case T_OBJECT:
                return readObject(source);
            case T_RELATION: {
                AVRelation<AVObject> relation = new AVRelation<AVObject>(owner, key, source.readString());
                int size = source.readInt();
                for (int i = 0; i < size; i++) {
                    relation.pending.add(readObject(source));
                }
                return relation;
            }
            default:
                return null;
        }
    }
}
