package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of the PT41 module to {@link GetProgramPT41}, days laid out as in {@link Program}.
 * byte0: 0x8d, byte1: 0, byte2: id + 1, byte3: '#', then 84 bytes of days
 */
public class ProgramPT41 extends Program {

    @Override
    public int getId() {
        return getByte(2) - 1;
    }

    @Override
    protected int getDataOffset() {
        return 4;
    }

    protected static boolean testData(byte[] data) {
        return data.length == 88 && data[0] == (byte) 0x8d && data[3] == '#';
    }

    protected ProgramPT41(byte[] data) {
        super(data);
    }

    protected ProgramPT41(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ProgramPT41> CREATOR = new Parcelable.Creator<ProgramPT41>() {
        @Override
        public ProgramPT41 createFromParcel(Parcel in) {
            return new ProgramPT41(in);
        }

        @Override
        public ProgramPT41[] newArray(int size) {
            return new ProgramPT41[size];
        }
    };
}
