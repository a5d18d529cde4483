/*
 * Represents both the element-list request, built from an element type, and its reply. The reply
 * is a 0x05 packet ending in '#' whose body lists element ids in three-byte entries, which getIds
 * walks. listOnly travels with the object and through Parcel but is not part of the bytes.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

import com.evtevia.elektrobockprotocol.model.Element;

import java.util.ArrayList;
import java.util.List;

public class ElementList extends Command {

    public static final Creator<ElementList> CREATOR = new Creator<ElementList>() {
        @Override
        public ElementList createFromParcel(Parcel source) {
            return new ElementList(source);
        }

        @Override
        public ElementList[] newArray(int size) {
            return new ElementList[size];
        }
    };

    protected static boolean testData(byte[] data) {
        return data.length >= 4 &&
                data[0] == 0x05 && data[1] == 0x00 && data[2] == 0x00 &&
                data[data.length - 1] == '#';
    }

    public boolean listOnly;

    public ElementList(Element.Type type, boolean listOnly) {
        data = new byte[] {
                0x05, // packet size
                0x00, 0x00, // receivers, ignored
                (byte)type.value(), // element type
                '#', // terminator
        };
        this.listOnly = listOnly;
    }

    public Element.Type getType() {
        return Element.Type.fromValue(data[3] & 0xff);
    }

    public List<Integer> getIds() {
        final List<Integer> ids = new ArrayList<>();
        // Entries start at index 4 and step by three, stopping before the '#'. For a length of 11
        // this reads ids at 4-5 and 7-8, while a five-byte packet yields an empty list. The third
        // byte of each entry is skipped and repeated ids are added once.
        for(int i = 4; i < data.length - 1; i += 3) {
            // PH_PKXX yields the single id 0 as soon as one entry exists.
            if(getType() == Element.Type.PH_PKXX) {
                ids.add(0);
                break;
            }
            final int id = getShort(i, i + 1) - 1;
            if(!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    protected ElementList(byte[] data, boolean listOnly) {
        this.data = data;
        this.listOnly = listOnly;
    }

    protected ElementList(Parcel in) {
        super(in);
        // Read after Command's fields, the same order writeToParcel writes, so both sides must
        // change together.
        listOnly = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        super.writeToParcel(dst, flags);
        dst.writeInt(listOnly ? 1 : 0);
    }
}
