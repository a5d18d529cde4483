/*
 * Requests program-type data with a fixed seven-byte payload and wraps a reply accepted by
 * ProgramTypes.testData in a ProgramTypes, handing other replies to Command. The Reason tag does
 * not change the bytes sent or the reply parsing; it is kept for callers through getReason and
 * carried across parcelling by its enum name.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

/**
  * Requests {@link ProgramTypes} command.
  */
public class GetProgramTypes extends Command {
    private Reason mReason;

    public enum Reason {
        NORMAL,
        COLLISION
    }

    public GetProgramTypes(Reason reason) {
        super(25);
        data = new byte[] { 6, 0, 0, 0, 5, 0, 14 };
        mReason = reason;
    }

    public Reason getReason() {
        return mReason;
    }

    public Command createResponse(byte[] data) {
        if (ProgramTypes.testData(data)) {
            return new ProgramTypes(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetProgramTypes> CREATOR = new Parcelable.Creator<GetProgramTypes>() {
        public GetProgramTypes createFromParcel(Parcel source) {
            return new GetProgramTypes(source);
        }

        public GetProgramTypes[] newArray(int size) {
            return new GetProgramTypes[size];
        }
    };

    private GetProgramTypes(Parcel source) {
        super(source);
        // Reads the reason after the base state, in the order writeToParcel wrote it;
        // Reason.valueOf throws on an unknown name.
        mReason = Reason.valueOf(source.readString());
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);
        dst.writeString(mReason.name());
    }

}
