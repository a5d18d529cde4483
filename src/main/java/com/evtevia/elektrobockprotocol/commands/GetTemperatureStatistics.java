/*
 * Requests temperature statistics at a given index: the index is packed big-endian into bytes 3 to
 * 5 of a six-byte payload, and getCount reads those same bytes back with getUnsignedInt. A reply
 * accepted by TemperatureStatistics.testData becomes a TemperatureStatistics, others go to
 * Command.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetTemperatureStatistics extends Command {
    public GetTemperatureStatistics(int index) {
        super(17);
        // Only the low 24 bits of index survive: 0x012345 becomes 0x01, 0x23, 0x45, and higher
        // bits are dropped.
        data = new byte[] { (byte)0xfe, 5, 'L', (byte)((index >> 16) & 0xff), (byte)((index >> 8) & 0xff), (byte)((index) & 0xff) };
    }

    public int getCount() {
        return getUnsignedInt(3, 4, 5);
    }

    public Command createResponse(byte[] data) {
        if (TemperatureStatistics.testData(data)) {
            return new TemperatureStatistics(data);
        }
        return super.createResponse(data);
    }

    public String toLog() {
        return toString() + " { count: " + getCount() + " }";
    }

    public static final Parcelable.Creator<GetTemperatureStatistics> CREATOR = new Parcelable.Creator<GetTemperatureStatistics>() {
        public GetTemperatureStatistics createFromParcel(Parcel source) {
            return new GetTemperatureStatistics(source);
        }

        public GetTemperatureStatistics[] newArray(int size) {
            return new GetTemperatureStatistics[size];
        }
    };

    private GetTemperatureStatistics(Parcel source) {
        super(source);
    }
}
