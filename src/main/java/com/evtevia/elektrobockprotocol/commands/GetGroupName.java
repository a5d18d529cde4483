/*
 * Asks for one group's name by putting the group id into byte 1 of an otherwise fixed request; a
 * reply accepted by GroupName.testData becomes a GroupName, and any other reply falls back to
 * Command.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class GetGroupName extends Command {
    public GetGroupName(int id) {
        super(17);
        data = new byte[] { 6, (byte)id, 0, 0, 5, 0, 26 };
    }

    public int getId() {
        // Reads the id back from byte 1, where the constructor stored it cast to a byte.
        return getByte(1);
    }

    public Command createResponse(byte[] data) {
        if (GroupName.testData(data)) {
            return new GroupName(data);
        }
        return super.createResponse(data);
    }

    public String toLog() {
        return toString() + " { id: " + getId() + " }";
    }

    public static final Parcelable.Creator<GetGroupName> CREATOR = new Parcelable.Creator<GetGroupName>() {
        public GetGroupName createFromParcel(Parcel source) {
            return new GetGroupName(source);
        }

        public GetGroupName[] newArray(int size) {
            return new GetGroupName[size];
        }
    };

    private GetGroupName(Parcel source) {
        super(source);
    }
}
