/*
 * Recognises and builds the seven-byte frame whose first two bytes are 0x04 and 0xD6. Its storage,
 * parceling and logging are reused from FullUpdate.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * AuthRequest command sent by boiler after device connects
 */
public class AuthRequest extends FullUpdate {
    
    public static final Parcelable.Creator<AuthRequest> CREATOR = new Parcelable.Creator<AuthRequest>() {

        @Override
        public AuthRequest createFromParcel(Parcel src) {
            return new AuthRequest(src);
        }

        @Override
        public AuthRequest[] newArray(int size) {
            return new AuthRequest[size];
        }
    };
    
    public static boolean testData(byte[] data) {
        // Matches on the length and the two leading bytes only; bytes 2 to 6 may hold anything.
        return data.length == 7 && data[0] == (byte)0x04 && data[1] == (byte)0xd6;
    }

    public AuthRequest() {
        // The remaining five bytes are zero.
        data = new byte[] {(byte)0x04,(byte)0xd6,0,0,0,0,0};        
    }

    public AuthRequest(byte[] data) {
        this.data = data;
    }

    /**
     * Parcel restore is left wholly to the parent, so this class writes no extra fields.
     */
    protected AuthRequest(Parcel src) {
        super(src);
    }
}
