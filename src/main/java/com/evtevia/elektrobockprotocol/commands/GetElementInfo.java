/*
 * Asks one element for its status and can decode its own target back from the packet. The
 * constructor writes id + 1 big-endian into bytes 1-2 and the type into byte 3, the same layout
 * ElementInfo reads from the reply. createResponse turns a reply that ElementInfo.testData accepts
 * into ElementInfo. isSame also compares type and id, so two requests count as the same only when
 * they target one element.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

import com.evtevia.elektrobockprotocol.model.Element;

public class GetElementInfo extends Command {

    public static final Creator<GetElementInfo> CREATOR = new Creator<GetElementInfo>() {
        @Override
        public GetElementInfo createFromParcel(Parcel source) {
            return new GetElementInfo(source);
        }

        @Override
        public GetElementInfo[] newArray(int size) {
            return new GetElementInfo[size];
        }
    };

    public GetElementInfo(Element.Type type, int id) {
        super(25);
        // id 0 goes out as 0x00 0x01 and id -1 as 0x00 0x00. getId removes the one again, except
        // that PH_PKXX always reads as 0.
        id++;
        data = new byte[] {
                0x06, //packet size
                (byte)((id >> 8) & 0xff), //receiver id HB
                (byte)(id & 0xff), //receiver id LB
                (byte)type.value(), // element type
                0x01, // response type, ignored
                0x20, 0x20 // ignored
        };
    }

    public Element.Type getType() {
        return Element.Type.fromValue(getByte(3));
    }

    public int getId() {
        return getType() == Element.Type.PH_PKXX ? 0 : getShort(1, 2) - 1;
    }

    @Override
    public Command createResponse(byte[] data) {
        return ElementInfo.testData(data) ? new ElementInfo(data) : super.createResponse(data);
    }

    @Override
    public boolean isSame(Command other) {
        return super.isSame(other) &&
                getType() == ((GetElementInfo) other).getType() &&
                getId() == ((GetElementInfo) other).getId();
    }

    @Override
    public String toLog() {
        return toString() +
                " { type: " + getType() + ", id: " + getId() + " }";
    }

    protected GetElementInfo(Parcel in) {
        super(in);
    }
}
