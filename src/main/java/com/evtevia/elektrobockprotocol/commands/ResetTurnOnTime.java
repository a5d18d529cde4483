/*
 * Builds a fixed 7-byte frame, passing 0x1c and HIGH priority to Command. A reply that
 * Confirm.testData accepts becomes a Confirm, and any other reply goes to Command's own handling.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class ResetTurnOnTime extends Command {

    public ResetTurnOnTime() {
        super(0x1c, Priority.HIGH);

        data = new byte[7];
        data[0] = 0x0f;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = (byte) 0x54;
        data[4] = 0x00;
        data[5] = 0x01;
        data[6] = 0x00;
    }

    @Override
    public Command createResponse(byte[] bytes) {
        // Testing for Confirm first means a matching reply never reaches the base class; every
        // other byte array is left to Command.createResponse.
        if(Confirm.testData(bytes)) {
            return new Confirm(bytes);
        } else {
            return super.createResponse(bytes);
        }
    }

// parcelable
    private ResetTurnOnTime(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ResetTurnOnTime> CREATOR = new Parcelable.Creator<ResetTurnOnTime>() {

        @Override
        public ResetTurnOnTime createFromParcel(Parcel in) {
            return new ResetTurnOnTime(in);
        }

        @Override
        public ResetTurnOnTime[] newArray(int size) {
            return new ResetTurnOnTime[size];
        }
    };
}
