/*
 * Disconnect request whose seven-byte payload carries a caller-chosen delay in byte 1, with every
 * other byte fixed. Command code, priority and reply handling come from Disconnect.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class DisconnectPH extends Disconnect {
    public DisconnectPH(int delay) {
        data = new byte[7];

        //6
        //byte0: 6
        //byte1: delay
        //byte2: 
        //byte3: 
        //byte4: 5
        //byte5: 
        //byte6: 5
    	data[0] = 0x06;
        // Masking keeps only the low eight bits, so the delay ranges from 0 to 255, and 300 would
        // be sent as 44 (0x2c).
        data[1] = (byte)(delay & 0xff);
        data[2] = 0x00;
        data[3] = 0x00;
    	data[4] = 0x05;
    	data[5] = 0x00;
        data[6] = 0x05;
    }

    public static final Parcelable.Creator<DisconnectPH> CREATOR = new Parcelable.Creator<DisconnectPH>() {
        public DisconnectPH createFromParcel(Parcel parcel) {
            return new DisconnectPH(parcel);
        }

        public DisconnectPH[] newArray(int size) {
            return new DisconnectPH[size];
        }
    };

    //6
    private DisconnectPH(Parcel parcel) {
        super(parcel);
    }
}
