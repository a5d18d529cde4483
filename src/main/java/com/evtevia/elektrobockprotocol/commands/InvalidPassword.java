package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p/>
 * <b>Invalid password</b>
 * data[0] == 4<br>
 * data[1] == 'P'<br>
 * data[2], but 16 means that controller is blocked for 2 hours, but 18 means that there is
 * one attempt left to enter correct password in panel in next hour
 * data[3] == 'E'<br>
 * data[4] == 'r'<br>
 * data[5] == 'r'<br>
 * data[6] == ' '
 */
public class InvalidPassword extends Command {
    protected static boolean testData(byte[] data) {
        // Only 16 (blocked for two hours) and 18 (one attempt left) are accepted in data[2].
        return data.length == 7 &&
					data[0] == 4 &&
					data[1] == 'P' &&
					(data[2] == 16 || data[2] == 18) &&
					data[3] == 'E' &&
					data[4] == 'r' &&
					data[5] == 'r' &&
					data[6] == ' ';
    }

	protected InvalidPassword(byte[] data) {
		this.data = data;
	}

	public InvalidPassword() {
		// 0x10 is 16, the blocked case.
		data = new byte[]{0x04, 'P', 0x10, 'E', 'r', 'r', ' '};
	}

	private InvalidPassword(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<InvalidPassword> CREATOR = new Parcelable.Creator<InvalidPassword>() {
        public InvalidPassword createFromParcel(Parcel source) {
            return new InvalidPassword(source);
        }

        public InvalidPassword[] newArray(int size) {
            return new InvalidPassword[size];
        }
    };
}
