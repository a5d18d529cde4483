/*
 * Requests holiday-mode data with a fixed payload and wraps a reply accepted by
 * HolidayMode.testData in a HolidayMode, leaving other replies to Command. The Reason tag changes
 * neither the bytes sent nor the parsing; it is only stored, exposed through getReason and
 * parcelled by name.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

/**
  * Requests {@link HolidayMode} command.
  */
public class GetHolidayMode extends Command {
    private Reason mReason;

    public enum Reason {
        NORMAL,
        COLLISION
    }

    public GetHolidayMode(Reason reason) {
        super(25);
        data = new byte[] { 6, 0, 0, 0, 5, 0, 7 };
        mReason = reason;
    }

    public Reason getReason() {
        return mReason;
    }

    public Command createResponse(byte[] data) {
        if (HolidayMode.testData(data)) {
            return new HolidayMode(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetHolidayMode> CREATOR = new Parcelable.Creator<GetHolidayMode>() {
        public GetHolidayMode createFromParcel(Parcel source) {
            return new GetHolidayMode(source);
        }

        public GetHolidayMode[] newArray(int size) {
            return new GetHolidayMode[size];
        }
    };

    private GetHolidayMode(Parcel source) {
        super(source);
        // Reads the reason after the base state, matching writeToParcel's order; Reason.valueOf
        // throws on a name that is no constant.
        mReason = Reason.valueOf(source.readString());
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);
        dst.writeString(mReason.name());
    }

}
