/*
 * Requests heating-element data with a fixed seven-byte payload that differs from the holiday-mode
 * and hardware-info requests only in its last byte. A reply that HeatingElement.testData accepts
 * is wrapped in a HeatingElement, anything else goes to Command.createResponse, and no extra state
 * is parcelled.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetHeatingElement extends Command {
    public GetHeatingElement() {
        super(25);
        data = new byte[] { 6, 0, 0, 0, 5, 0, 8 };
    }

    public Command createResponse(byte[] data) {
        if (HeatingElement.testData(data)) {
            return new HeatingElement(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetHeatingElement> CREATOR = new Parcelable.Creator<GetHeatingElement>() {
        public GetHeatingElement createFromParcel(Parcel source) {
            return new GetHeatingElement(source);
        }

        public GetHeatingElement[] newArray(int size) {
            return new GetHeatingElement[size];
        }
    };

    protected GetHeatingElement(Parcel source) {
        super(source);
    }
}
