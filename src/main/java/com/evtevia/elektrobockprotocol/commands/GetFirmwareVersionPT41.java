/*
 * Sends a fixed seven-byte request and, when FirmwareVersionPT41.testData accepts the reply bytes,
 * wraps them in a FirmwareVersionPT41; any other reply is left to Command.createResponse. The
 * class keeps no state beyond Command's, so the parcel constructor restores only the base.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetFirmwareVersionPT41 extends Command {
    public GetFirmwareVersionPT41() {
        super(29);
        data = new byte[]{ 15, 0, 68, 65, 84, 65, 32 };
    }

    public Command createResponse(byte[] data) {
        if (FirmwareVersionPT41.testData(data)) {
            return new FirmwareVersionPT41(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetFirmwareVersionPT41> CREATOR = new Parcelable.Creator<GetFirmwareVersionPT41>() {
        public GetFirmwareVersionPT41 createFromParcel(Parcel source) {
            return new GetFirmwareVersionPT41(source);
        }

        public GetFirmwareVersionPT41[] newArray(int size) {
            return new GetFirmwareVersionPT41[size];
        }
    };

    private GetFirmwareVersionPT41(Parcel source) {
        super(source);
    }
}
