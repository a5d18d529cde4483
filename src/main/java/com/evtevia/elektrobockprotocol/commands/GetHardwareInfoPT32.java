/*
 * Sends the same fixed payload as the other GetHardwareInfoBase subclass but parses replies as
 * PT32 data: bytes that HardwareInfoPT32.testData accepts become a HardwareInfoPT32, while
 * anything else is passed on to Command.createResponse. Both public constructors only forward to
 * the base, and the Parcel constructor restores nothing beyond Command state.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.utils.ICallback;

public class GetHardwareInfoPT32 extends GetHardwareInfoBase {
    public GetHardwareInfoPT32() {
        super();
    }

    public GetHardwareInfoPT32(ICallback<Command> callback) {
        super(callback);
    }

    public Command createResponse(byte[] data) {
        if (HardwareInfoPT32.testData(data)) {
            return new HardwareInfoPT32(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetHardwareInfoPT32> CREATOR = new Parcelable.Creator<GetHardwareInfoPT32>() {
        public GetHardwareInfoPT32 createFromParcel(Parcel source) {
            return new GetHardwareInfoPT32(source);
        }

        public GetHardwareInfoPT32[] newArray(int size) {
            return new GetHardwareInfoPT32[size];
        }
    };

    protected GetHardwareInfoPT32(Parcel source) {
        super(source);
    }
}
