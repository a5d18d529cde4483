/*
 * Reads two counts from a fixed 12-byte packet. The packet has an 0xFE header, 0x23 markers at
 * bytes 7 and 11, and a length field of 15, which is the array length plus 3, the same rule
 * TemperatureStatistics checks.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class TemperatureStatisticsCount extends Command {

    public int getStoredCount() {
        return getUnsignedInt(4, 5, 6) >> 3;
    }

    public int getAvailableCount() {
        // Bytes 8–10 are shifted right by 3, so a value of 80 gives 10. getStoredCount reads bytes
        // 4–6 the same way.
        return getUnsignedInt(8, 9, 10) >> 3;
    }

    protected TemperatureStatisticsCount(byte[] data) {
        this.data = data;
    }

    protected static boolean testData(byte[] data) {
        return
        data.length == 12 &&
        data[0] == (byte)0xFE &&
        data[1] == 0 &&
        data[2] == 0 &&
        data[3] == 12 + 3 &&
        data[7] == 0x23 &&
        data[11] == 0x23;
    }

    @Override
    public String toLog() {
        return toString() + " { storedCount: " + getStoredCount() + ", availableCount: " + getAvailableCount() + " }";
    }

    public static final Parcelable.Creator<TemperatureStatisticsCount> CREATOR = new Parcelable.Creator<TemperatureStatisticsCount>() {
        @Override
        public TemperatureStatisticsCount createFromParcel(Parcel in) {
            return new TemperatureStatisticsCount(in);
        }

        @Override
        public TemperatureStatisticsCount[] newArray(int size) {
            return new TemperatureStatisticsCount[size];
        }
    };

    private TemperatureStatisticsCount(Parcel parcel) {
        super(parcel);
    }
}
