/*
 * Recognises and builds the seven-byte frame 4,'P',?,'E','r','r',reason, whose last byte maps to a
 * Reason. Because testData rejects unknown reason codes, getReason on a frame that passed it
 * returns a Reason. The class extends AuthRequest to share its storage and parceling.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * AuthRequestPT41 command sent by boiler after device connects when communicating via PT41 module
 */
public class AuthRequestPT41 extends AuthRequest {
    
    public enum Reason {
        
        SEND_GET_SLAVE_COUNT(10),
        SEND_AUTHENTICATE(16);
        
        /**
         * Maps each wire value to its constant and is filled once when the enum loads; unlisted
         * values map to null.
         */
        private static final SparseArray<Reason> MAP = new SparseArray<>();
        
        static {
            for (Reason mode : Reason.values()) {
                MAP.put(mode.mValue, mode);
            }
        }

        private int mValue;

        public static Reason fromValue(int value) {
            return MAP.get(value);
        }

        Reason(int value) {
            mValue = value;
        }
    }
    
    public static final Parcelable.Creator<AuthRequestPT41> CREATOR = new Parcelable.Creator<AuthRequestPT41>() {

        @Override
        public AuthRequestPT41 createFromParcel(Parcel src) {
            return new AuthRequestPT41(src);
        }

        @Override
        public AuthRequestPT41[] newArray(int size) {
            return new AuthRequestPT41[size];
        }
    };
    
    public Reason getReason() {
        // getByte masks the byte to 0..255, so 0x10 gives 16, which is SEND_AUTHENTICATE.
        return Reason.fromValue(getByte(6));
    }
    
    public static boolean testData(byte[] data) {
        // Byte 2 is not checked. data[6] is passed signed, so a byte of 0x80 or above becomes
        // negative, finds no Reason and fails the test.
        return data.length == 7 && data[0] == 4 && data[1] == 'P' && data[3] == 'E' && data[4] == 'r' && data[5] == 'r'
                && Reason.fromValue(data[6]) != null;
    }

    public AuthRequestPT41() {
        // The default frame carries reason 0x10, which is SEND_AUTHENTICATE.
        data = new byte[] {4,'P',0,'E','r','r',0x10};
    }

    public AuthRequestPT41(byte[] data) {
        this.data = data;
    }

    @Override
    public String toLog() {
        StringBuilder builder = new StringBuilder();
        builder.append(toString());
        // The decoded reason is null when byte 6 holds an unknown code.
        builder.append(" { reason: ").append(getReason()).append(" }");  

        return builder.toString();
    }

    protected AuthRequestPT41(Parcel src) {
        super(src);
    }
}
