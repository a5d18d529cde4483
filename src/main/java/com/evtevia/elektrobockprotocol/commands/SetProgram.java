/*
 * Turns one of three program models into the frame that Program reads: each constructor copies and
 * sorts the model, then writes seven days of segments into data from getDataOffset() on.
 * Temperature and switched-output programs take six two-byte segments a day, PWH programs three
 * four-byte segments, 84 bytes either way.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.PwhProgram;
import com.evtevia.elektrobockprotocol.model.SwitchedOutputProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;

/**
 * Sends a program to the device in the layout that {@link Program} reads:
 * byte0: 0x05, byte1: id + 1, byte2: 0x23, then 7 days of 84 bytes in total
 */
public class SetProgram extends Program {

    public SetProgram(TemperatureProgram program) {
        super(program.id);
        type = 0x12;

        // clone program, the cached one stays sorted for UI
        TemperatureProgram clone = new TemperatureProgram(program);
        clone.sortForCU();

        // i walks the frame: 7 days × 6 segments × 2 bytes = 84 bytes after the offset.
        int i = getDataOffset();
        for (int j = 0; j < 7; j++) {
            for (int k = 0; k < 6; k++) {
                TemperatureProgram.Segment segment = clone.getSegment(j, k);
                // Each segment is a byte pair: the packed start time, then the temperature cast to
                // a byte.
                data[i + 0] = toTime(segment.time);
                data[i + 1] = (byte) segment.temperature;
                i += 2;
            }
        }
    }

    public SetProgram(SwitchedOutputProgram program) {
        super(program.id);
        type = 0x12;

        SwitchedOutputProgram clone = new SwitchedOutputProgram(program);
        clone.sortForCU();

        int i = getDataOffset();
        for (int j = 0; j < 7; j++) {
            for (int k = 0; k < 6; k++) {
                SwitchedOutputProgram.Segment segment = clone.days.get(j).get(k);
                // Both switching times are packed with toTime, so each must be a count of
                // ten-minute steps.
                data[i + 0] = toTime(segment.onTime);
                data[i + 1] = toTime(segment.offTime);
                i += 2;
            }
        }
    }

    public SetProgram(PwhProgram program) {
        super(program.id);
        type = 0x12;

        PwhProgram clone = new PwhProgram(program);
        clone.sortForCU();

        int i = getDataOffset();
        for (int j = 0; j < 7; j++) {
            // Three segments a day, but i advances by 4: 7 × 3 × 4 = 84 bytes, with the fourth
            // byte of each group left unset.
            for (int k = 0; k < 3; k++) {
                PwhProgram.Segment segment = clone.days.get(j).get(k);
                // Start and end times are stored as plain bytes here, without toTime packing.
                data[i + 0] = (byte) segment.startTime;
                data[i + 1] = (byte) segment.temperature;
                data[i + 2] = (byte) segment.endTime;
                i += 4;
            }
        }
    }

    @Override
    public Command createResponse(byte[] bytes) {
        return Confirm.testData(bytes) ? new Confirm(bytes) : super.createResponse(bytes);
    }

    // hours in the upper five bits, tens of minutes in the lower three
    private static byte toTime(int time) {
        // Example: 45 ten-minute steps gives 45 / 6 = 7 hours and 45 % 6 = 3, so (7 << 3) | 3 =
        // 59, which is 7:30.
        return (byte) (((time / 6) << 3) | (time % 6));
    }

// parcelable
    private SetProgram(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SetProgram> CREATOR = new Parcelable.Creator<SetProgram>() {

        @Override
        public SetProgram createFromParcel(Parcel in) {
            return new SetProgram(in);
        }

        @Override
        public SetProgram[] newArray(int size) {
            return new SetProgram[size];
        }
    };
}
