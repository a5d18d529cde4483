/*
 * Reuses the fixed hardware-info payload from GetHardwareInfoBase and recognises replies with
 * HardwareInfoPH.testData, wrapping matching bytes in a HardwareInfoPH; anything else goes up to
 * Command.createResponse. The optional callback is passed straight to the base constructor, and
 * parcelling adds no state of its own.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.utils.ICallback;

public class GetHardwareInfoPH extends GetHardwareInfoBase {
    public GetHardwareInfoPH() {
        super();
    }

    public GetHardwareInfoPH(ICallback<Command> callback) {
        super(callback);
    }

    public Command createResponse(byte[] data) {
        if (HardwareInfoPH.testData(data)) {
            return new HardwareInfoPH(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetHardwareInfoPH> CREATOR = new Parcelable.Creator<GetHardwareInfoPH>() {
        public GetHardwareInfoPH createFromParcel(Parcel source) {
            return new GetHardwareInfoPH(source);
        }

        public GetHardwareInfoPH[] newArray(int size) {
            return new GetHardwareInfoPH[size];
        }
    };

    protected GetHardwareInfoPH(Parcel source) {
        super(source);
    }
}
