/*
 * Hands Property.CURRENT_TEMPERATURE to the GetZoneProperties constructor and contributes just the
 * reply check: data accepted by ZoneCurrentTemperatures.testData is wrapped in a
 * ZoneCurrentTemperatures, and everything else goes to GetZoneProperties.createResponse. Without
 * fields of its own, its Parcel constructor only forwards to the parent.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetZoneCurrentTemperatures extends GetZoneProperties {
    public GetZoneCurrentTemperatures() {
        super(Property.CURRENT_TEMPERATURE);
    }

    public Command createResponse(byte[] data) {
        if (ZoneCurrentTemperatures.testData(data)) {
            return new ZoneCurrentTemperatures(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetZoneCurrentTemperatures> CREATOR = new Parcelable.Creator<GetZoneCurrentTemperatures>() {
        public GetZoneCurrentTemperatures createFromParcel(Parcel source) {
            return new GetZoneCurrentTemperatures(source);
        }

        public GetZoneCurrentTemperatures[] newArray(int size) {
            return new GetZoneCurrentTemperatures[size];
        }
    };

    protected GetZoneCurrentTemperatures(Parcel source) {
        super(source);
    }
}
