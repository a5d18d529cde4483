/*
 * Gives Property.MANUAL_TEMPERATURE to the GetZoneProperties constructor and adds only the reply
 * parsing: bytes accepted by ZoneManualTemperatures.testData become a ZoneManualTemperatures,
 * otherwise GetZoneProperties.createResponse decides. It declares no fields, so restoring from a
 * parcel is left entirely to the parent.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetZoneManualTemperatures extends GetZoneProperties {
    public GetZoneManualTemperatures() {
        super(Property.MANUAL_TEMPERATURE);
    }

    public Command createResponse(byte[] data) {
        if (ZoneManualTemperatures.testData(data)) {
            return new ZoneManualTemperatures(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetZoneManualTemperatures> CREATOR = new Parcelable.Creator<GetZoneManualTemperatures>() {
        public GetZoneManualTemperatures createFromParcel(Parcel source) {
            return new GetZoneManualTemperatures(source);
        }

        public GetZoneManualTemperatures[] newArray(int size) {
            return new GetZoneManualTemperatures[size];
        }
    };

    protected GetZoneManualTemperatures(Parcel source) {
        super(source);
    }
}
