/*
 * Requests element counts with a fixed seven-byte packet under type code 25, handing replies that
 * ElementCounts.testData accepts to ElementCounts. listOnly is not sent in the packet; it travels
 * only with the object and through Parcel.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

public class GetElementCounts extends Command {

    public static final Creator<GetElementCounts> CREATOR = new Creator<GetElementCounts>() {
        @Override
        public GetElementCounts createFromParcel(Parcel source) {
            return new GetElementCounts(source);
        }

        @Override
        public GetElementCounts[] newArray(int size) {
            return new GetElementCounts[size];
        }
    };

    public boolean listOnly;

    public GetElementCounts(boolean listOnly) {
        super(25);
        data = new byte[] {
                0x06, 0x00, 0x00, // waiting & group
                0x00, 0x02, // request type, user type
                0x02, 0x00 // dummy
        };
        this.listOnly = listOnly;
    }

    @Override
    public Command createResponse(byte[] data) {
        return ElementCounts.testData(data) ? new ElementCounts(data) : super.createResponse(data);
    }

    private GetElementCounts(Parcel in) {
        super(in);
        // Read after Command's fields, in the same order writeToParcel writes it.
        listOnly = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);
        dst.writeInt(listOnly ? 1 : 0);
    }

}
