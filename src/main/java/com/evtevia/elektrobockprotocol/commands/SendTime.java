/*
 * Builds the 7-byte frame 0x04, 'C' and five 0x20 bytes. testData recognises exactly that frame,
 * so a received copy can be wrapped by the byte-array constructor. There is no createResponse
 * override, so replies use Command's handling.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class SendTime extends Command {

    public SendTime() {
        super();
        data = new byte[7];
        data[0] = 0x04;
        data[1] = 'C';
        data[2] = 0x20;
        data[3] = 0x20;
        data[4] = 0x20;
        data[5] = 0x20;
        data[6] = 0x20;
    }

// package
    protected static boolean testData(byte[] data) {
        // Every byte is compared, so only a frame identical to the one the no-argument constructor
        // builds passes.
        return data.length == 7 && data[0] == 0x04 && data[1] == 'C' && data[2] == 0x20 && data[3] == 0x20 && data[4] == 0x20 && data[5] == 0x20 && data[6] == 0x20;
    }

// parcelable
    private SendTime(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SendTime> CREATOR = new Parcelable.Creator<SendTime>() {

        @Override
        public SendTime createFromParcel(Parcel in) {
            return new SendTime(in);
        }

        @Override
        public SendTime[] newArray(int size) {
            return new SendTime[size];
        }
    };

    protected SendTime(byte[] data) {
        // Keeps the given array itself and does no check, so callers should pass only arrays that
        // passed testData.
        this.data = data;
    }
}
