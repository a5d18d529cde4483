package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Sets the device clock, sent after authentication and as the answer to {@link SendTime}.
 * byte0: 0x01, byte1: year - 2000, byte2: month (0-11), byte3: day, byte4: hour, byte5: minute,
 * byte6: day of week (0 Monday .. 6 Sunday, the days order of programs)
 */
public class SetTime extends Command {

    public SetTime(Calendar calendar) {
        super(0x1c, Priority.HIGH);
        data = new byte[] {
                0x01,
                (byte) (calendar.get(Calendar.YEAR) - 2000),
                (byte) calendar.get(Calendar.MONTH),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) ((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7)
        };
    }

    @Override
    public Command createResponse(byte[] bytes) {
        return Confirm.testData(bytes) ? new Confirm(bytes) : super.createResponse(bytes);
    }

// parcelable
    private SetTime(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SetTime> CREATOR = new Parcelable.Creator<SetTime>() {

        @Override
        public SetTime createFromParcel(Parcel in) {
            return new SetTime(in);
        }

        @Override
        public SetTime[] newArray(int size) {
            return new SetTime[size];
        }
    };
}
