/*
 * An Update command whose seven-byte packet is 4, 'Z', four version bytes and a trailing 1.
 * testData matches that frame and getVersion renders the version bytes. The public constructor
 * zeroes the version, so its own packet passes testData and reads "00.00".
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

public class FirmwareIncrementalUpdate extends Update {

    public static final Creator<FirmwareIncrementalUpdate> CREATOR =
            new Creator<FirmwareIncrementalUpdate>() {
        @Override
        public FirmwareIncrementalUpdate createFromParcel(Parcel source) {
            return new FirmwareIncrementalUpdate(source);
        }

        @Override
        public FirmwareIncrementalUpdate[] newArray(int size) {
            return new FirmwareIncrementalUpdate[size];
        }
    };


    public String getVersion() {
        // Each byte prints as unpadded hex, so bytes 1, 2, 0, 5 give "12.05", while a byte of 0x10
        // adds two digits instead of one.
        return String.format("%x%x.%x%x",
                data[2], data[3], data[4], data[5]);
    }

    protected FirmwareIncrementalUpdate(byte[] data) {
        this.data = data;
    }

    public FirmwareIncrementalUpdate() {
        data = new byte[] {
                4, 'Z', 0x00, 0x00, 0x00, 0x00, 0x01
        };
    }

    protected static boolean testData(byte[] data) {
        return data.length == 7 && data[0] == 4 && data[1] == 'Z' && data[6] == 1;
    }

    private FirmwareIncrementalUpdate(Parcel in) {
        super(in);
    }
}
