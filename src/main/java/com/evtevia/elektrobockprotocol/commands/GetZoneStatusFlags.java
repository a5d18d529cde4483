/*
 * Requests the STATUS_FLAGS zone property and turns a matching reply into a ZoneStatusFlags, while
 * replies that fail that check go to the inherited createResponse. The Parcel constructor and
 * CREATOR let Android rebuild the request from a Parcel.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetZoneStatusFlags extends GetZoneProperties {
    @Override
    public Command createResponse(byte[] data) {
        // A reply becomes ZoneStatusFlags only if ZoneStatusFlags.testData accepts its bytes.
        if (ZoneStatusFlags.testData(data)) {
            return new ZoneStatusFlags(data);
        } else {
            return super.createResponse(data);
        }
    }

    public GetZoneStatusFlags() {
        super(Property.STATUS_FLAGS);
    }

    protected GetZoneStatusFlags(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GetZoneStatusFlags> CREATOR = new Parcelable.Creator<GetZoneStatusFlags>() {
        @Override
        public GetZoneStatusFlags createFromParcel(Parcel source) {
            return new GetZoneStatusFlags(source);
        }

        @Override
        public GetZoneStatusFlags[] newArray(int size) {
            return new GetZoneStatusFlags[size];
        }
    };
}
