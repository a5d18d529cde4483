/*
 * Disconnect request with a fully fixed seven-byte payload. Unlike the PH variant it carries no
 * delay, and it ends in 0x18 instead of 0x05. Command code, priority and Confirm reply handling
 * come from Disconnect.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class DisconnectPT32 extends Disconnect {
    public DisconnectPT32() {
        data = new byte[7];

        //6
        //byte0: 6
        //byte1: 
        //byte2: 
        //byte3: 
        //byte4: 5
        //byte5: 
        //byte6: 0x18
        data[0] = 0x06;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x05;
        data[5] = 0x00;
        data[6] = 0x18;
    }

    public static final Parcelable.Creator<DisconnectPT32> CREATOR = new Parcelable.Creator<DisconnectPT32>() {
        public DisconnectPT32 createFromParcel(Parcel parcel) {
            return new DisconnectPT32(parcel);
        }

        public DisconnectPT32[] newArray(int size) {
            return new DisconnectPT32[size];
        }
    };

    //6
    private DisconnectPT32(Parcel parcel) {
        // The constructor is private, so a parcel can only be turned back into this type through
        // CREATOR.
        super(parcel);
    }
}
