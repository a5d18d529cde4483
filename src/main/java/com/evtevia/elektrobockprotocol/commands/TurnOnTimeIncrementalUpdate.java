/*
 * Holds a 7-byte packet headed 0x04 0x5A that carries a turn-on time, with hours in bytes 2–3 and
 * minutes in byte 4. The public constructor builds this layout with a zero time, and testData also
 * requires byte 6 to be zero.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class TurnOnTimeIncrementalUpdate extends Update {

    public TurnOnTimeIncrementalUpdate() {
        data = new byte[7];
        data[0] = 0x04;
        data[1] = 0x5A;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;
        data[5] = 0x00;
        data[6] = 0x00;
    }

    public int getHours() {
        // Example: bytes 2 and 3 holding 1 and 44 give 256 + 44 = 300 hours.
        return (getByte(2) << 8) + getByte(3);
    }

    public int getMinutes() {
        return getByte(4);
    }

    @Override
    public String toLog() {
        // %02d pads to two digits but does not truncate, so 300 hours and 5 minutes print as
        // 300:05.
        String turnOnTime = String.format(Locale.getDefault(), "%02d:%02d", getHours(), getMinutes());
        return toString() + " { turnOnTime: " + turnOnTime + " }";
    }

    protected TurnOnTimeIncrementalUpdate(byte[] data) {
        this.data = data;
    }

    protected static boolean testData(byte[] data) {
        return
        data.length == 7 &&
        data[0] == 0x04 &&
        data[1] == 0x5A &&
        data[6] == 0x00;
    }

    public static final Parcelable.Creator<TurnOnTimeIncrementalUpdate> CREATOR = new Parcelable.Creator<TurnOnTimeIncrementalUpdate>() {
        @Override
        public TurnOnTimeIncrementalUpdate createFromParcel(Parcel in) {
            return new TurnOnTimeIncrementalUpdate(in);
        }

        @Override
        public TurnOnTimeIncrementalUpdate[] newArray(int size) {
            return new TurnOnTimeIncrementalUpdate[size];
        }
    };

    private TurnOnTimeIncrementalUpdate(Parcel parcel) {
        super(parcel);
    }
}
