/*
 * Passes Property.AUTO_TEMPERATURE to the GetZoneProperties constructor and adds only reply
 * parsing: bytes accepted by ZoneAutoTemperatures.testData become a ZoneAutoTemperatures, and
 * anything else is handed to GetZoneProperties.createResponse. It has no field of its own, so the
 * Parcel constructor simply forwards to the parent.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetZoneAutoTemperatures extends GetZoneProperties {
    public GetZoneAutoTemperatures() {
        super(Property.AUTO_TEMPERATURE);
    }

    public Command createResponse(byte[] data) {
        if (ZoneAutoTemperatures.testData(data)) {
            return new ZoneAutoTemperatures(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetZoneAutoTemperatures> CREATOR = new Parcelable.Creator<GetZoneAutoTemperatures>() {
        public GetZoneAutoTemperatures createFromParcel(Parcel source) {
            return new GetZoneAutoTemperatures(source);
        }

        public GetZoneAutoTemperatures[] newArray(int size) {
            return new GetZoneAutoTemperatures[size];
        }
    };

    protected GetZoneAutoTemperatures(Parcel source) {
        super(source);
    }
}
