/*
 * Reads the seven-byte frame headed 5,4 and exposes two bits of byte 6 as flags: 0x10 for
 * attenuation enabled and 0x40 for hot water only. Instances come from received bytes or a parcel;
 * there is no public constructor.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class CentralAttenuation extends Command {
    
    public static final Parcelable.Creator<CentralAttenuation> CREATOR = new Parcelable.Creator<CentralAttenuation>() {

        @Override
        public CentralAttenuation createFromParcel(Parcel src) {
            return new CentralAttenuation(src);
        }

        @Override
        public CentralAttenuation[] newArray(int size) {
            return new CentralAttenuation[size];
        }
    };

    public static final int CENTRAL_ATTENUATION = 0x10;
    public static final int HOT_WATER_ONLY = 0x40;
    
    public boolean isEnabled() {
        // A byte 6 value of 0x50 sets both flags, while 0x40 alone gives hot water only with
        // attenuation off.
        return hasFlag(6, CENTRAL_ATTENUATION);
    }
    
    public boolean isHotWaterOnly() {
        return hasFlag(6, HOT_WATER_ONLY);
    }

    protected CentralAttenuation(byte[] data) {
        this.data = data;
    }
    
    protected static boolean testData(byte[] data) {
        // This header test is identical to the one in CentralTurnOff, so testData alone cannot
        // tell the two apart.
        return data.length == 7 && data[0] == 5 && data[1] == 4;
    }

    @Override
    public String toLog() {
        StringBuilder builder = new StringBuilder();
        builder.append(toString());
        builder.append(" { enabled: ").append(isEnabled()).append(", hotWaterOnly: ").append(isHotWaterOnly())
                .append(" }");

        return builder.toString();
    }

    /**
     * Private, so only CREATOR restores this type from a parcel.
     */
    private CentralAttenuation(Parcel src) {
        super(src);
    }
}
