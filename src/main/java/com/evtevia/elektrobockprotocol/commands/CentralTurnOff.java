/*
 * Reads the same seven-byte frame headed 5,4 as CentralAttenuation, but only the 0x20 bit of byte
 * 6, which it reports as the turn-off state.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class CentralTurnOff extends Command {
    
    public static final Parcelable.Creator<CentralTurnOff> CREATOR = new Parcelable.Creator<CentralTurnOff>() {

        @Override
        public CentralTurnOff createFromParcel(Parcel src) {
            return new CentralTurnOff(src);
        }

        @Override
        public CentralTurnOff[] newArray(int size) {
            return new CentralTurnOff[size];
        }
    };
    
    public static final int CENTRAL_TURN_OFF = 0x20;

    public boolean isEnabled() {
        // For a byte 6 value of 0x30, both this flag (0x20) and CentralAttenuation's 0x10 are set,
        // because the two classes share the byte.
        return hasFlag(6, CENTRAL_TURN_OFF);
    }

    protected CentralTurnOff(byte[] data) {
        this.data = data;
    }
    
    protected static boolean testData(byte[] data) {
        // Checks the length and the two header bytes only; bytes 2 to 6 are not checked.
        return data.length == 7 && data[0] == 5 && data[1] == 4;
    }

    @Override
    public String toLog() {
        StringBuilder builder = new StringBuilder();
        builder.append(toString());
        builder.append(" { enabled: ").append(isEnabled()).append(" }");

        return builder.toString();
    }

    protected CentralTurnOff(Parcel src) {
        super(src);
    }
}
