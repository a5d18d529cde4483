/*
 * Builds a 7-byte frame that switches a central setting on or off through SetModes with type 0x12.
 * Byte 1 carries the choice, and the other bytes are fixed. Replies matching Confirm.testData
 * become Confirm objects, and others go to SetModes' handling.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class SetCentralAttenuation extends SetModes {

    /**
     * 0x12 is the same value SetCentralTurnOff uses as its TYPE and SetConstant passes to Command.
     */
    public static final int TYPE = 0x12;

    public SetCentralAttenuation(boolean enable) {
        super(TYPE);
        // The frame is built here, after the SetModes constructor has returned.
        data = new byte[7];
        data[0] = 0x06;
        // true gives 0x01 and false gives 0x02. SetCentralTurnOff uses 0x04/0x08 at this position
        // with otherwise identical bytes, so byte 1 alone tells the two frames apart.
        data[1] = (byte) (enable ? 0x01 : 0x02);
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x05;
        data[5] = (byte) 0x08;
        data[6] = 0x00;
    }

    @Override
    public Command createResponse(byte[] bytes) {
        // Checking for Confirm first turns a matching reply into a Confirm; any other reply is
        // passed to the superclass.
        if(Confirm.testData(bytes)) {
            return new Confirm(bytes);
        } else {
            return super.createResponse(bytes);
        }
    }

// parcelable
    private SetCentralAttenuation(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SetCentralAttenuation> CREATOR = new Parcelable.Creator<SetCentralAttenuation>() {

        @Override
        public SetCentralAttenuation createFromParcel(Parcel in) {
            return new SetCentralAttenuation(in);
        }

        @Override
        public SetCentralAttenuation[] newArray(int size) {
            return new SetCentralAttenuation[size];
        }
    };
}
