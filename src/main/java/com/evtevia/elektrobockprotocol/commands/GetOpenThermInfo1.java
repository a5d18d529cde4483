/*
 * Requests OpenThermInfo1 data with a seven-byte payload that differs from GetOpenThermInfo2's
 * only in byte 5, which is 0 here. A reply accepted by OpenThermInfo1.testData is wrapped in an
 * OpenThermInfo1; other replies fall back to Command.createResponse, and no extra state is
 * parcelled.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetOpenThermInfo1 extends Command {
    public GetOpenThermInfo1() {
        super(25);
        data = new byte[] { 6, 0, 0, 0x54, 4, 0, 0 };
    }

    public Command createResponse(byte[] data) {
        if (OpenThermInfo1.testData(data)) {
            return new OpenThermInfo1(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetOpenThermInfo1> CREATOR = new Parcelable.Creator<GetOpenThermInfo1>() {
        public GetOpenThermInfo1 createFromParcel(Parcel source) {
            return new GetOpenThermInfo1(source);
        }

        public GetOpenThermInfo1[] newArray(int size) {
            return new GetOpenThermInfo1[size];
        }
    };

    private GetOpenThermInfo1(Parcel source) {
        super(source);
    }
}
