/*
 * Request and reply for the PT41 firmware version share one seven-byte frame: 4, 'P', 0x0f, 0, two
 * version bytes and a space. testData fixes every byte except 4 and 5, so the request itself also
 * passes. getFirmwareVersion and toLog read the version from those two bytes.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

public class FirmwareVersionPT41 extends Command {

    public static final Creator<FirmwareVersionPT41> CREATOR =
            new Creator<FirmwareVersionPT41>() {
        @Override
        public FirmwareVersionPT41 createFromParcel(Parcel source) {
            return new FirmwareVersionPT41(source);
        }

        @Override
        public FirmwareVersionPT41[] newArray(int size) {
            return new FirmwareVersionPT41[size];
        }
    };

    protected FirmwareVersionPT41(byte[] data) {
        this.data = data;
    }

    protected FirmwareVersionPT41(Parcel in) {
        super(in);
    }

    protected static boolean testData(byte[] data) {
        return data.length == 7 &&
                data[0] == 4 && data[1] == 'P' && data[2] == 0x0f &&
                data[3] == 0 && data[6] == ' ';
    }

    public FirmwareVersionPT41() {
        data = new byte[] {
                4, // packet size
                'P', // command id
                0x0f, 0x00, 0x00, 0x00, ' ' // ignored
        };
    }

    public String getFirmwareVersion() {
        // Printed as unpadded hex: bytes 1 and 0x12 give "1.12", while the zeroed request shows
        // "0.0".
        return String.format("%x.%x", getByte(4), getByte(5));
    }

    @Override
    public String toLog() {
        return toString() +
                " { firmwareVersion: " + getFirmwareVersion() + " }";
    }
}
