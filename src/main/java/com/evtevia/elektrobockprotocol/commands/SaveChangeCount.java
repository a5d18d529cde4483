/*
 * Builds the fixed 7-byte frame 06 01 00 00 05 00 0d, passing 0x18 to Command with no explicit
 * priority. Replies matching Confirm.testData become Confirm objects, and all others go to the
 * base class.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class SaveChangeCount extends Command {

    public SaveChangeCount() {
        super(0x18);
        data = new byte[7];
        data[0] = 0x06;
        data[1] = 0x01;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x05;
        data[5] = 0x00;
        data[6] = 0x0d;
    }

    @Override
    public Command createResponse(byte[] bytes) {
        // A reply Confirm accepts is wrapped as a Confirm; anything else is left to
        // Command.createResponse.
        if(Confirm.testData(bytes)) {
            return new Confirm(bytes);
        } else{
            return super.createResponse(bytes);
        }
    }

// parcelable
    private SaveChangeCount(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SaveChangeCount> CREATOR = new Parcelable.Creator<SaveChangeCount>() {

        @Override
        public SaveChangeCount createFromParcel(Parcel in) {
            return new SaveChangeCount(in);
        }

        @Override
        public SaveChangeCount[] newArray(int size) {
            return new SaveChangeCount[size];
        }
    };
}
