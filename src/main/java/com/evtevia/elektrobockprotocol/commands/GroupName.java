/*
 * Wraps a group name reply: testData recognizes it by its length and its 5, 26 header, and getName
 * turns the bytes after the header into text.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.utils.utils.ByteArrayUtils;

/**
 * <p/>
 * <b>Group name</b>
 * data[0] == 5<br>
 * data[1] == 26<br>
 * data[2-17] == name
 */
public class GroupName extends Command {
	public String getName() {
	    // Each 0xFF byte in the copied name bytes becomes a space, so trim drops such padding at
	    // either end while any in the middle stay as spaces; the bytes decode with the platform
	    // default charset.
	    final byte[] tmpData = ByteArrayUtils.cut(data, 2, data.length - 1);
		for (int i = 0; i < tmpData.length; i++) {
			if ((tmpData[i] & 0xFF) == 0xFF) {
				tmpData[i] = ' ';
			}
		}
		return new String(tmpData).trim();
	}

	protected GroupName(byte [] data) {
		this.data = data;
	}

	public String toLog() {
		return toString() + " { name: '" + getName() + "' }";
	}

    protected static boolean testData(byte[] data) {
        return data.length == 18 &&
					data[0] == 5 &&
					data[1] == 26;
    }

    private GroupName(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GroupName> CREATOR = new Parcelable.Creator<GroupName>() {
        public GroupName createFromParcel(Parcel source) {
            return new GroupName(source);
        }

        public GroupName[] newArray(int size) {
            return new GroupName[size];
        }
    };
}
