/*
 * Represents the seven-byte frame headed 4, 80 that acknowledges a password; 80 is the code of the
 * ASCII character 'P'.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Confirm command as a response to Authenticate commands
 * 
 */
public class Confirm extends Command {

    public static final Parcelable.Creator<Confirm> CREATOR = new Parcelable.Creator<Confirm>() {

        @Override
        public Confirm createFromParcel(Parcel src) {
            return new Confirm(src);
        }

        @Override
        public Confirm[] newArray(int size) {
            return new Confirm[size];
        }
    };

    public Confirm() {
        // The default frame has zero in bytes 2 to 6.
        data = new byte[] {4, 80, 0, 0, 0, 0, 0};
    }

    protected Confirm(byte[] data) {
        this.data = data;
    }

    /**
     * 
     * @param data
     * @return True if data represents a Confirm command
     */
    protected static boolean testData(byte[] data) {
        // 80 equals 'P', the same header as AuthRequestPT41, so frames that pass that test (the
        // Err text and a known reason) are excluded here and are not read as a confirmation.
        return data.length == 7 && data[0] == 4 && data[1] == 80 && !AuthRequestPT41.testData(data);
    }

    private Confirm(Parcel src) {
        super(src);
    }
}
