/*
 * Reads the five-byte form of the constant frame, which has a single 0x89 header byte, so every
 * field sits one position earlier than in Constant. toLog and parcel restoring are inherited, and
 * because Constant.toLog calls these overridden getters, logging uses the shifted positions.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class ConstantPT41 extends Constant {
    @Override
    public String getId() {
        byte[] buffer = new byte[] { data[1], data[2] };
        String id;

        // The same rule as in Constant applies: 'A' followed by 3 gives "A3", while two bytes of
        // 20 or more decode as text.
        if(buffer[1] < 20) {
            id = new String(new byte[] { buffer[0]}) + buffer[1];
        } else {
            id = new String(buffer);
        }

        return id;
    }

    @Override
    public int getValue() {
        return getByte(4);
    }

    @Override
    public int getIndex() {
        return getByte(2);
    }

    public static final Parcelable.Creator<ConstantPT41> CREATOR = new Parcelable.Creator<ConstantPT41>() {
        @Override
        public ConstantPT41 createFromParcel(Parcel parcel) {
            return new ConstantPT41(parcel);
        }

        @Override
        public ConstantPT41[] newArray(int size) {
            return new ConstantPT41[size];
        }
    };

    //5
    //byte0: 0x89
    //byte1: id
    //byte2: index
    //byte3: '#'
    //byte4: value
    protected static boolean testData(byte[] data) {
        // The cast is needed because a Java byte holds 0x89 as -119, and comparing it with the int
        // literal 0x89 would never match.
        return data.length == 5
                && data[0] == (byte)0x89
                && data[3] == '#';
    }

    //5
    protected ConstantPT41(byte[] data) {
        super(data);
    }

    protected ConstantPT41(Parcel parcel) {
        super(parcel);
    }
}
