/*
 * Marks a "no update" reply: testData checks only the seven-byte length and the leading 4, 'v', so
 * bytes 2 to 6 may hold anything. The no-argument constructor builds a zero-filled instance that
 * passes that check.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p/>
 * <b>No update</b>
 * data[0] == 4<br>
 * data[1] == 'v'<br>
 * data[2-6] == unused
 */
public class NoUpdate extends Command {
    public static boolean testData(byte[] data) {
        return data.length == 7 &&
					data[0] == 4 &&
					data[1] == 'v';
    }

	public NoUpdate() {
		data = new byte[]{0x04, 'v', 0x00, 0x00, 0x00, 0x00, 0x00};
	}

	public NoUpdate(byte[] data) {
		this.data = data;
	}

	private NoUpdate(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<NoUpdate> CREATOR = new Parcelable.Creator<NoUpdate>() {
        public NoUpdate createFromParcel(Parcel source) {
            return new NoUpdate(source);
        }

        public NoUpdate[] newArray(int size) {
            return new NoUpdate[size];
        }
    };
}
