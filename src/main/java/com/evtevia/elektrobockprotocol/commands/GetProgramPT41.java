/*
 * Variant of GetProgram with its own payload layout: the constructor lets GetProgram fill data,
 * then replaces it with an array holding the one-based id in byte 2, and getId reads that byte
 * instead of byte 5. Replies are tried as ProgramPT41 first, then as Program, then by Command.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetProgramPT41 extends GetProgram {
    public GetProgramPT41(int id) {
        super(id);
        data = new byte[] { -115, 0, (byte)(id + 1), 0, 0, 0, 0 };
    }

    public int getId() {
        return getByte(2) - 1;
    }

    public Command createResponse(byte[] data) {
        if (ProgramPT41.testData(data)) {
            return new ProgramPT41(data);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetProgramPT41> CREATOR = new Parcelable.Creator<GetProgramPT41>() {
        public GetProgramPT41 createFromParcel(Parcel source) {
            return new GetProgramPT41(source);
        }

        public GetProgramPT41[] newArray(int size) {
            return new GetProgramPT41[size];
        }
    };

    protected GetProgramPT41(Parcel source) {
        super(source);
    }
}
