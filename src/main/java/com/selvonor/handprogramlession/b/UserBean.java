/*
 * Holds a user's object id, name, avatar URL, unique id and login source. Gson fills it through
 * SerializedName keys, and Android passes it between components as a Parcelable. The comment
 * screen reads it as the logged-in user for the sender's name, avatar and SsoUser pointer.
 * uniqueId has a setter but no getter.
 */
package com.selvonor.handprogramlession.b;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class UserBean extends BaseBean {

    /**
     * Each SerializedName key equals its field name, so renaming a field keeps the JSON key
     * unchanged.
     */
    @SerializedName("objectId")
    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @SerializedName("userName")
    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @SerializedName("avatarUrl")
    private String avatarUrl;

    @SerializedName("uniqueId")
    private String uniqueId;

    @SerializedName("from")
    private String from;

    /**
     * A null or empty from is replaced by "QQ" and stored, so later parcels and Gson output also
     * carry "QQ".
     */
    public String getFrom() {
        if (TextUtils.isEmpty(from)) {
            from = "QQ";
        }
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public UserBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor: objectId, userName,
     * avatarUrl, uniqueId, from.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.objectId);
        dest.writeString(this.userName);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.uniqueId);
        dest.writeString(this.from);
    }

    protected UserBean(Parcel in) {
        this.objectId = in.readString();
        this.userName = in.readString();
        this.avatarUrl = in.readString();
        this.uniqueId = in.readString();
        this.from = in.readString();
    }

    /**
     * Parcelable needs this creator; Android rebuilds UserBean instances through it with the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
        @Override
        public UserBean createFromParcel(Parcel source) {
            return new UserBean(source);
        }

        @Override
        public UserBean[] newArray(int size) {
            return new UserBean[size];
        }
    };
}
