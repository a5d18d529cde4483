/*
 * Asks for the temperature-statistics count with a fixed five-byte payload built from 0xfe, 4 and
 * three character codes, and wraps a reply accepted by TemperatureStatisticsCount.testData in a
 * TemperatureStatisticsCount; any other reply goes to Command.createResponse. The class keeps no
 * state of its own, so parcelling restores only the base Command.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetTemperatureStatisticsCount extends Command {
    public GetTemperatureStatisticsCount() {
        super(17);
        data = new byte[] { (byte)0xfe, 4, 'A', 'D', 'R' };
    }

    public Command createResponse(byte[] data) {
        if (TemperatureStatisticsCount.testData(data)) {
            return new TemperatureStatisticsCount(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetTemperatureStatisticsCount> CREATOR = new Parcelable.Creator<GetTemperatureStatisticsCount>() {
        public GetTemperatureStatisticsCount createFromParcel(Parcel source) {
            return new GetTemperatureStatisticsCount(source);
        }

        public GetTemperatureStatisticsCount[] newArray(int size) {
            return new GetTemperatureStatisticsCount[size];
        }
    };

    private GetTemperatureStatisticsCount(Parcel source) {
        super(source);
    }
}
