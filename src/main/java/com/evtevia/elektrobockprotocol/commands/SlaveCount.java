/*
 * Wraps a seven-byte answer frame: testData recognises it by its length and fixed bytes, getCount
 * reads the count from byte 4, and toLog adds that count to the base toString().
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of the PT41 module to {@link GetSlaveCount}.
 * byte0: 4, byte1: 'P', byte2: 0x0a (GetSlaveCount), byte3: 0, byte4: count, byte5: unused, byte6: ' '
 */
public class SlaveCount extends Command {

    public int getCount() {
        return getByte(4);
    }

    @Override
    public String toLog() {
        return toString() + " { count: " + getCount() + " }";
    }

    /**
     * Bytes 4 and 5 are not checked, so any count value passes.
     */
    protected static boolean testData(byte[] data) {
        return data.length == 7 &&
                data[0] == 4 && data[1] == 'P' && data[2] == 0x0a &&
                data[3] == 0 && data[6] == ' ';
    }

    /**
     * Keeps the given array as the frame itself, without copying it.
     */
    protected SlaveCount(byte[] data) {
        this.data = data;
    }

    protected SlaveCount(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SlaveCount> CREATOR = new Parcelable.Creator<SlaveCount>() {
        @Override
        public SlaveCount createFromParcel(Parcel in) {
            return new SlaveCount(in);
        }

        @Override
        public SlaveCount[] newArray(int size) {
            return new SlaveCount[size];
        }
    };
}
