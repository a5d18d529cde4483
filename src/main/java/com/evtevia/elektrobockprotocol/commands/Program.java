/*
 * Builds and decodes an 87-byte weekly program frame. Byte 0 is 0x05, byte 1 holds the program id
 * plus one, and byte 2 is 0x23. From getDataOffset onward come seven days of schedule slots. The
 * same payload can be read as temperature, switched-output or PWH slots; each get...Program method
 * decodes the days with its matching get...Days method, then wraps and sorts them into a model
 * object for the UI. testData recognises incoming frames of this shape, and the byte-array
 * constructor wraps them.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.PwhProgram;
import com.evtevia.elektrobockprotocol.model.SwitchedOutputProgram;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;
import com.evtevia.utils.Log;
import com.evtevia.utils.utils.ByteArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Program extends Command {

    private static final String TAG = "com.evtevia.elektrobockprotocol.commands.Program";

    public Program(int id) {
        super();

        // 87 bytes are 3 header bytes plus 84 slot bytes: 7 days of 12 bytes each, which is six
        // 2-byte slots or three 4-byte PWH slots.
        data = new byte[87];
        data[0] = 0x05;
        // The id is stored plus one and getId subtracts it again, so program 0 is sent as byte
        // value 1.
        data[1] = (byte) (1 + id);
        data[2] = (byte) 0x23;
    }

    public int getId() {
        return getByte(1) - 1;
    }

    public TemperatureProgram getTemperatureProgram() {
        final TemperatureProgram temperatureProgram = new TemperatureProgram(getId(), "", getTemperatureDays());
        temperatureProgram.sortForUI();
        return temperatureProgram;
    }

    public List<List<TemperatureProgram.Segment>> getTemperatureDays() {
        Log.d(TAG, "getTemperatureDays()");
        int i = getDataOffset();
        List<List<TemperatureProgram.Segment>> days = new ArrayList<>();

        for (int j = 0; j < 7; j++) {
            ArrayList<TemperatureProgram.Segment> segments = new ArrayList<>();
            for (int k = 0; k < 6; k++) {
                // The low three bits count single steps and the upper five bits count blocks of 6.
                // For example, byte 0x1A gives 2 + 6 * 3 = 20.
                int hour = (data[i + 0] & 0x07) + 6 * ((data[i + 0] & 0xf8) >> 3);
                // Masking with 0xff reads the byte as 0..255 instead of a negative Java byte.
                int temperature = data[i + 1] & 0xff;
                segments.add(new TemperatureProgram.Segment(hour, temperature));
                // After 7 days of 6 slots, i has moved from 3 to 87, which is exactly the array
                // length.
                i += 2;
            }
            days.add(segments);
        }

        return days;
    }

    public SwitchedOutputProgram getSwitchedOutputProgram() {
        final SwitchedOutputProgram switchedOutputProgram = new SwitchedOutputProgram(getId(), "", getSwitchedOutputDays());
        switchedOutputProgram.sortForUI();
        return switchedOutputProgram;
    }

    public List<List<SwitchedOutputProgram.Segment>> getSwitchedOutputDays() {
        Log.d(TAG, "getSwitchedOutputDays()");
        int i = getDataOffset();
        List<List<SwitchedOutputProgram.Segment>> days = new ArrayList<>();

        for (int j = 0; j < 7; j++) {
            ArrayList<SwitchedOutputProgram.Segment> segments = new ArrayList<>();
            for (int k = 0; k < 6; k++) {
                // Both the on and off bytes use the same packed encoding as the temperature slots:
                // low three bits plus 6 times the upper five bits.
                int onHour = (data[i + 0] & 0x07) + 6 * ((data[i + 0] & 0xf8) >> 3);
                int offHour = (data[i + 1] & 0x07) + 6 * ((data[i + 1] & 0xf8) >> 3);
                segments.add(new SwitchedOutputProgram.Segment(onHour, offHour));
                i += 2;
            }
            days.add(segments);
        }

        return days;
    }

    public PwhProgram getPwhProgram() {
        final PwhProgram pwhProgram = new PwhProgram(getId(), "", getPwhDays());
        pwhProgram.sortForUI();
        return pwhProgram;
    }

    public List<List<PwhProgram.Segment>> getPwhDays() {
        Log.d(TAG, "getPwhDays()");
        int i = getDataOffset();
        List<List<PwhProgram.Segment>> days = new ArrayList<>();

        for (int j = 0; j < 7; j++) {
            ArrayList<PwhProgram.Segment> segments = new ArrayList<>();
            for (int k = 0; k < 3; k++) {
                // PWH slots take four bytes: from, temperature, to, and a fourth byte that is
                // never read. The i += 4 skips it, and 3 slots still fill 12 bytes per day.
                int fromHour = data[i + 0] & 0xff;
                int temperature = data[i + 1] & 0xff;
                int toHour = data[i + 2] & 0xff;
                segments.add(new PwhProgram.Segment(fromHour, toHour, temperature));
                i += 4;
            }
            days.add(segments);
        }

        return days;
    }

    @Override
    public String toString() {
        // The id is zero-padded to two digits, so program 5 prints as "Program05".
        return getClass().getSimpleName() + String.format(Locale.getDefault(),"%02d", getId()) +
                " (" + ByteArrayUtils.toString(data) + ")";
    }

// package
    protected static boolean testData(byte[] data) {
        // Only header bytes 0 and 2 are checked; byte 1 (the id) may hold any value.
        return data.length == 87 && data[0] == 0x05 && data[2] == 0x23;
    }

    // offset of data section
    protected int getDataOffset() {
        // All three day decoders start reading here, so a subclass that overrides this moves the
        // slot area for every getter.
        return 3;
    }

// parcelable
    protected Program(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {

        @Override
        public Program createFromParcel(Parcel in) {
            return new Program(in);
        }

        @Override
        public Program[] newArray(int size) {
            return new Program[size];
        }
    };

    protected Program(byte[] data) {
        // Keeps the given array itself; lengths are not checked, so callers should pass arrays
        // that passed testData before reading days.
        this.data = data;
    }
}
