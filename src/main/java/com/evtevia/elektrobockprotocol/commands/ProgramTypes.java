/*
 * Carries the even/odd mode and a 22-entry map of program types in a 7-byte frame. The constructor
 * writes the mode into byte 3 and zeros into bytes 4–6. The getters decode the mode from byte 3
 * and the types from bytes 4–6, bit-reversing each byte before packing them into one 22-bit value.
 * testData matches received frames on their first three bytes.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.OddEvenModePH;
import com.evtevia.utils.utils.ByteArrayUtils;

import java.util.Arrays;

public class ProgramTypes extends Command {

    public ProgramTypes(int evenOddMode, com.evtevia.elektrobockprotocol.model.Program.Type[] types) {
        super();
        data = new byte[7];

        data[0] = 0x05;
        data[1] = 0x0e;
        data[2] = 0x00;
        // Only the low eight bits of evenOddMode are kept; getEvenOddMode maps byte 3 back through
        // OddEvenModePH.fromValue.
        data[3] = (byte) (evenOddMode);
        data[4] = 0x00;
        data[5] = 0x00;
        data[6] = 0x00;

        // fixme: use types parameter
    }

    public OddEvenModePH getEvenOddMode() {
        return OddEvenModePH.fromValue(getByte(3));
    }

    public com.evtevia.elektrobockprotocol.model.Program.Type getProgramType(int id) {
        // Each byte is bit-reversed first. Byte 4 then fills bits 14–21 and byte 5 fills bits
        // 6–13. Byte 6 is shifted right by 2, so only its upper six reversed bits land in bits
        // 0–5, giving 22 bits in all.
        int types = ((0xff & ByteArrayUtils.reverse((byte) getByte(4))) << 14) |
                ((0xff & ByteArrayUtils.reverse((byte) getByte(5))) << 6) |
                ((0xff & ByteArrayUtils.reverse((byte) getByte(6))) >> 2);

        // Id 0 tests bit 21 and id 21 tests bit 0; ids outside 0..21 fall outside the packed
        // value. For example, byte 4 = 0x01 reverses to 0x80, which shifted left 14 sets bit 21,
        // so program 0 is SWITCHED_OUTPUT. A cleared bit means TEMPERATURE.
        return (types & (1 << (21 - id))) == 0 ? com.evtevia.elektrobockprotocol.model.Program.Type.TEMPERATURE
                : com.evtevia.elektrobockprotocol.model.Program.Type.SWITCHED_OUTPUT;
    }

    public com.evtevia.elektrobockprotocol.model.Program.Type[] getProgramTypes() {
        com.evtevia.elektrobockprotocol.model.Program.Type[] types = new com.evtevia.elektrobockprotocol.model.Program.Type[22];

        int value = ((0xff & ByteArrayUtils.reverse((byte) getByte(4))) << 14) |
                ((0xff & ByteArrayUtils.reverse((byte) getByte(5))) << 6) |
                ((0xff & ByteArrayUtils.reverse((byte) getByte(6))) >> 2);

        // Same decoding as getProgramType, run once for each of the 22 ids against a single packed
        // value.
        for (int i = 0; i < 22; i++) {
            types[i] = (value & (1 << (21 - i))) == 0 ? com.evtevia.elektrobockprotocol.model.Program.Type.TEMPERATURE
                    : com.evtevia.elektrobockprotocol.model.Program.Type.SWITCHED_OUTPUT;
        }

        return types;
    }

    @Override
    public String toLog() {
        return this + " { evenOddMode: " + getEvenOddMode() + ", programTypes: " + Arrays.toString(getProgramTypes()) + " }";
    }

// package
    protected static boolean testData(byte[] data) {
        // Bytes 3–6 (mode and types) are not checked, so any mode or type pattern is accepted.
        return data.length == 7 && data[0] == 0x05 && data[1] == 0x0e && data[2] == 0x00;
    }

// parcelable
    protected ProgramTypes(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ProgramTypes> CREATOR = new Parcelable.Creator<ProgramTypes>() {

        @Override
        public ProgramTypes createFromParcel(Parcel in) {
            return new ProgramTypes(in);
        }

        @Override
        public ProgramTypes[] newArray(int size) {
            return new ProgramTypes[size];
        }
    };

    protected ProgramTypes(byte[] data) {
        this.data = data;
    }
}
