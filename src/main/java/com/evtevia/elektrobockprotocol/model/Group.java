/*
 * Holds a group's id and an optional custom name. It supplies a localized fallback name when no
 * name is set. It passes between Android components as a Parcelable, written and read in the same
 * field order.
 */
package com.evtevia.elektrobockprotocol.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evtevia.elektrobockprotocol.R;

public class Group implements Parcelable {
    public static final int MAX_NAME_LENGTH = 16;
    public static final int MAX_COUNT = 16;

    public int id;
    public String name;

    /**
     * Id 0 gets an empty name. Other ids follow the localized label, with two spaces below 10 and
     * one space otherwise, so the label plus "  9" and the label plus " 12" have the same width.
     */
    public static String getDefaultName(Context context, int id) {
        return id == 0 ? "" : context.getText(R.string.default_group_name) +
            (id < 10 ? "  " : " ") + id;
    }

    /**
     * A null or empty name falls back to the default name for the group's id.
     */
    public static String getDisplayName(Context context, Group group) {
        return (TextUtils.isEmpty(group.name)) ? getDefaultName(context, group.id) : group.name;
    }

    public Group(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Group(Group group) {
        id = group.id;
        name = group.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
    }

    @Override
    public String toString() {
        return "Group { id: " + id + ", name: " + name + " }";
    }

    protected Group(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
