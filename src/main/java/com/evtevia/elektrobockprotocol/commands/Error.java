/*
 * Models the fixed error packet: byte 255 followed by the ASCII letters of "Error". The public
 * constructor builds exactly the six bytes testData accepts, and the Parcel constructor restores
 * the packet through Command.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

public class Error extends Command {

    public static final Creator<Error> CREATOR = new Creator<Error>() {
        @Override
        public Error createFromParcel(Parcel source) {
            return new Error(source);
        }

        @Override
        public Error[] newArray(int size) {
            return new Error[size];
        }
    };

    protected Error(byte[] data) {
        this.data = data;
    }

    public Error() {
        data = new byte[] {
                (byte)255, 'E', 'r', 'r', 'o', 'r'
        };
    }

    protected static boolean testData(byte[] data) {
        // Length and every byte are checked, so only this exact packet matches.
        return data.length == 6 && data[0] == (byte)255 && data[1] == 'E' &&
                data[2] == 'r' && data[3] == 'r' && data[4] == 'o' && data[5] == 'r';
    }

    private Error(Parcel in) {
        super(in);
    }
}
