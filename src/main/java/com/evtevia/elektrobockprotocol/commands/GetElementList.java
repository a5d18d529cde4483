/*
 * Builds a seven-byte request whose fourth byte carries the requested element type's value, then
 * turns a reply that ElementList.testData accepts into an ElementList holding the list-only flag;
 * other replies go to the Command fallback. The flag is written to a parcel after the base state
 * and read back in the same order.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Element;

public class GetElementList extends Command {
    boolean mListOnly;

    public GetElementList(Element.Type type, boolean listOnly) {
        super(25);
        data = new byte[] { 6, 0, 0, (byte)type.value(), 0, 0, 0 };
        mListOnly = listOnly;
    }

    public boolean isSame(Command command) {
        // Byte 3 must also match, so a request for another element type is not taken as the same
        // command.
        return super.isSame(command) && command.data[3] == data[3];
    }

    public Command createResponse(byte[] data) {
        if (ElementList.testData(data)) {
            return new ElementList(data, mListOnly);
        }
        return super.createResponse(data);
    }

    public static final Parcelable.Creator<GetElementList> CREATOR = new Parcelable.Creator<GetElementList>() {
        public GetElementList createFromParcel(Parcel source) {
            return new GetElementList(source);
        }

        public GetElementList[] newArray(int size) {
            return new GetElementList[size];
        }
    };

    private GetElementList(Parcel source) {
        super(source);
        mListOnly = source.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);
        dst.writeInt(mListOnly ? 1 : 0);
    }

}
