/*
 * Passes Property.CONFIGURATION_FLAGS to the GetZoneProperties constructor and only adds reply
 * parsing: bytes that ZoneConfigurationFlags.testData accepts become a ZoneConfigurationFlags,
 * while any other reply is left to GetZoneProperties.createResponse. Having no field of its own,
 * it restores from a parcel through the parent alone.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetZoneConfigurationFlags extends GetZoneProperties {
    public GetZoneConfigurationFlags() {
        super(Property.CONFIGURATION_FLAGS);
    }

    public Command createResponse(byte[] data) {
        if (ZoneConfigurationFlags.testData(data)) {
            return new ZoneConfigurationFlags(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetZoneConfigurationFlags> CREATOR = new Parcelable.Creator<GetZoneConfigurationFlags>() {
        public GetZoneConfigurationFlags createFromParcel(Parcel source) {
            return new GetZoneConfigurationFlags(source);
        }

        public GetZoneConfigurationFlags[] newArray(int size) {
            return new GetZoneConfigurationFlags[size];
        }
    };

    protected GetZoneConfigurationFlags(Parcel source) {
        super(source);
    }
}
