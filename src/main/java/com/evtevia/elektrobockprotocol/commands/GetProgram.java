/*
 * Requests one program by index, storing it one-based in byte 5 and decoding it in getId; a reply
 * that Program.testData accepts becomes a Program, others go to Command.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.utils.utils.ByteArrayUtils;

import java.util.Locale;

/**
  * Requests {@link Program} command.
  */
public class GetProgram extends Command {
    public GetProgram(int id) {
        super(17);
        // Stores id + 1, so id 0 is sent as 1 and getId subtracts 1 to return 0.
        data = new byte[] { 6, 0, 0, 0, 3, (byte)(id + 1), 0 };
    }

    public int getId() {
        return getByte(5) - 1;
    }

    public Command createResponse(byte[] data) {
        if (Program.testData(data)) {
            return new Program(data);
        }
        return super.createResponse(data);
    }

    public String toString() {
        // Uses the runtime class name, so a GetProgramPT41 for id 3 logs as GetProgramPT41
        // followed by 03 and the payload bytes.
        return getClass().getSimpleName() + String.format(Locale.getDefault(), "%02d", getId()) + " ("
                + ByteArrayUtils.toString(data) + ")";
    }

    public static final Parcelable.Creator<GetProgram> CREATOR = new Parcelable.Creator<GetProgram>() {
        public GetProgram createFromParcel(Parcel source) {
            return new GetProgram(source);
        }

        public GetProgram[] newArray(int size) {
            return new GetProgram[size];
        }
    };

    protected GetProgram(Parcel source) {
        super(source);
    }
}
