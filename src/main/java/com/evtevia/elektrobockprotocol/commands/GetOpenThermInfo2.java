/*
 * Requests OpenThermInfo2 data with a seven-byte payload identical to GetOpenThermInfo1's except
 * byte 5, which is 1 here. Replies that OpenThermInfo2.testData accepts become an OpenThermInfo2,
 * anything else is handled by Command.createResponse, and parcelling restores only the base
 * Command.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetOpenThermInfo2 extends Command {
    public GetOpenThermInfo2() {
        super(25);
        data = new byte[] { 6, 0, 0, 0x54, 4, 1, 0 };
    }

    public Command createResponse(byte[] data) {
        if (OpenThermInfo2.testData(data)) {
            return new OpenThermInfo2(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetOpenThermInfo2> CREATOR = new Parcelable.Creator<GetOpenThermInfo2>() {
        public GetOpenThermInfo2 createFromParcel(Parcel source) {
            return new GetOpenThermInfo2(source);
        }

        public GetOpenThermInfo2[] newArray(int size) {
            return new GetOpenThermInfo2[size];
        }
    };

    private GetOpenThermInfo2(Parcel source) {
        super(source);
    }
}
