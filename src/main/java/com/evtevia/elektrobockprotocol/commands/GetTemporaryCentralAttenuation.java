/*
 * Requests temporary central attenuation data with a fixed seven-byte payload of the same shape as
 * the heating-element and holiday-mode requests, differing only in its last byte. A reply that
 * TemporaryCentralAttenuation.testData accepts is wrapped in a TemporaryCentralAttenuation; other
 * replies fall back to Command, and nothing extra is parcelled.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetTemporaryCentralAttenuation extends Command {
    public GetTemporaryCentralAttenuation() {
        super(25);
        data = new byte[] { 6, 0, 0, 0, 5, 0, 25 };
    }

    public Command createResponse(byte[] data) {
        if (TemporaryCentralAttenuation.testData(data)) {
            return new TemporaryCentralAttenuation(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetTemporaryCentralAttenuation> CREATOR = new Parcelable.Creator<GetTemporaryCentralAttenuation>() {
        public GetTemporaryCentralAttenuation createFromParcel(Parcel source) {
            return new GetTemporaryCentralAttenuation(source);
        }

        public GetTemporaryCentralAttenuation[] newArray(int size) {
            return new GetTemporaryCentralAttenuation[size];
        }
    };

    private GetTemporaryCentralAttenuation(Parcel source) {
        super(source);
    }
}
