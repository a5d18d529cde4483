/*
 * Builds a seven-byte request that deletes elements of one type over an id range, and reads those
 * fields back for logging. Ids are zero-based in the API and one-based in the frame. The
 * one-argument constructor passes -1 for both ends, which is written as byte 0, and the
 * two-argument constructor passes one id as both ends. A reply that passes Confirm.testData
 * becomes a Confirm, and any other reply goes to Command.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Element;

public class DeleteElements extends Command {
    public DeleteElements(Element.Type type) {
        this(type, -1, -1);
    }

    public DeleteElements(Element.Type type, int id) {
        this(type, id, id);
    }

    public DeleteElements(Element.Type type, int from, int to) {
        super(0x12);

        data = new byte[7];

        data[0] = 0x08;
        // Adding 1 maps id 4 to byte 5 and -1 to 0. The cast keeps only the low eight bits, so 255
        // would also be written as 0.
        data[1] = (byte)(from + 1);
        data[2] = (byte)(to + 1);
        data[3] = (byte)type.value();
        data[4] = ' ';
        data[5] = ' ';
        data[6] = ' ';
    }

    public Element.Type getType() {
        return Element.Type.fromValue(getByte(3));
    }

    public int getFromId() {
        // These getters undo the +1 from the constructor, so a byte of 0 reads back as -1.
        return getByte(1) - 1;
    }

    public int getToId() {
        return getByte(2) - 1;
    }

    @Override
    public Command createResponse(byte[] data) {
        Command response;

        // The confirmation shape is tested first, so only frames that fail it reach the generic
        // handling.
        if(Confirm.testData(data)) {
            response = new Confirm(data);
        } else {
            response = super.createResponse(data);
        }

        return response;
    }

    @Override
    public String toLog() {
        return toString()+"{"+
                " type: "+getType()+
                ", fromId: "+getFromId()+
                ", toId: "+getToId()+
                ", "+
                "}";
    }

    public static final Parcelable.Creator<DeleteElements> CREATOR = new Parcelable.Creator<DeleteElements>() {
        @Override
        public DeleteElements createFromParcel(Parcel parcel) {
            return new DeleteElements(parcel);
        }

        @Override
        public DeleteElements[] newArray(int size) {
            return new DeleteElements[size];
        }
    };

    protected DeleteElements(Parcel parcel) {
        super(parcel);
    }
}
