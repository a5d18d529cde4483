/*
 * Disconnect request that writes a fixed seven-byte payload, byte for byte the same as
 * DisconnectPT32's. Disconnect supplies the command code, the lowest priority and the conversion
 * of a confirming reply into Confirm.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class DisconnectPT41 extends Disconnect {
    public DisconnectPT41() {
        data = new byte[7];

        //6
        //byte0: 0x06
        //byte1: 0x00
        //byte2: 0x00
        //byte3: 0x00
        //byte4: 0x05
        //byte5: 0x00
        //byte6: 0x18
        data[0] = 0x06;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x05;
        data[5] = 0x00;
        data[6] = 0x18;
    }

    public static final Parcelable.Creator<DisconnectPT41> CREATOR = new Parcelable.Creator<DisconnectPT41>() {
        public DisconnectPT41 createFromParcel(Parcel parcel) {
            return new DisconnectPT41(parcel);
        }

        public DisconnectPT41[] newArray(int size) {
            return new DisconnectPT41[size];
        }
    };

    //6
    protected DisconnectPT41(Parcel parcel) {
        // Unlike the PT32 variant this constructor is protected, so subclasses and classes in the
        // same package can also restore from a parcel.
        super(parcel);
    }
}
