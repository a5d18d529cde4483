/*
 * Parses a six-byte frame that reports one constant. testData recognizes it by the header bytes
 * 0x05 and 0x06 and a '#' at byte 4, and the byte-array constructor keeps it as the shared data
 * array. The getters read fields from that array, and toLog renders the value in decimal, in hex
 * and as a character.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class Constant extends Command {
    public String getId() {
        byte[] buffer = new byte[] {data[2], data[3]};
        String id;

        // A second byte below 20 is printed as a decimal number after the first byte's character,
        // so 'T' followed by 5 gives "T5". Two larger bytes decode as a two-character string.
        // Bytes are signed, so values from 0x80 up also take this branch and print as negative
        // numbers.
        if(buffer[1] < 20) {
            id = new String(new byte[] { buffer[0] }) + buffer[1];
        } else {
            id = new String(buffer);
        }

        return id;
    }

    public int getValue() {
        return getByte(5);
    }

    public int getIndex() {
        // Byte 3 is the same byte that getId uses as its second character or number.
        return getByte(3);
    }

    @Override
    public String toLog() {
        int value = getValue();
        // A single hex digit is zero-padded below, so the value 10 prints as 0x0a.
        String hex = Integer.toHexString(value);
        String ascii = Character.toString((char) value);

        return toString()+" {"+
                " id: "+getId()+
                ", value: "+value+"/0x"+(hex.length() == 1  ? "0" : "")+hex+"/'"+ascii+"'"+
                " }";
    }

    public static final Parcelable.Creator<Constant> CREATOR = new Parcelable.Creator<Constant>() {
        @Override
        public Constant createFromParcel(Parcel parcel) {
            return new Constant(parcel);
        }

        @Override
        public Constant[] newArray(int size) {
            return new Constant[size];
        }
    };

    //6
    //byte0: 5
    //byte1: 6
    //byte2: id
    //byte3: index
    //byte4: '#'
    //byte5: value
    protected static boolean testData(byte[] data) {
        return data.length == 6
                && data[0] == 0x05
                && data[1] == 0x06
                && data[4] == '#';
    }

    //6
    protected Constant(byte[] data) {
        this.data = data;
    }

    protected Constant(Parcel parcel) {
        super(parcel);
    }
}
