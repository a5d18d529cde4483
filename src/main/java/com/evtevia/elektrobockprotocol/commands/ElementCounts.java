/*
 * Serves as both the one-byte 0x06 request and the reply that lists how many elements of each type
 * exist. The reply has a 0x06 header followed by four-byte records. getCounts walks those records
 * into ElementsCount objects, and toLog prints them.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.ElementsCount;
import com.evtevia.utils.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ElementCounts extends Command {
    public ElementCounts() {
        data = new byte[1];

        data[0] = 0x06;
    }

    //byte0: 6
    //then 4 bytes per element type: count (2 bytes), type, unused
	public ElementsCount[] getCounts() {
		List<ElementsCount> array = new ArrayList<ElementsCount>();
		int count;
		Element.Type type;

		// The loop starts at index 1 and steps by 4, so a nine-byte reply yields records at 1 and
		// 5. The data length must be 1 plus a multiple of 4, or the last record reads past the
		// array.
		for(int i=1; i < data.length; i+=4) {
			//Liczba elementów
			count = getShort(i, i+1);

			//Typ elementu
            type = Element.Type.fromValue(getByte(i + 2));

			// Each record adds one entry, even when the type byte maps to no known type.
			array.add(new ElementsCount(type, count));
		}

		return ArrayUtils.fromList(array);
	}

    public String toLog() {
        return toString()+" {"+
                " counts: "+Arrays.toString(getCounts())+
                " }";
    }

    protected static boolean testData(byte[] data) {
        // Only the first byte is checked, and an empty array throws ArrayIndexOutOfBoundsException
        // here.
        return data[0] == 6;
    }

    protected ElementCounts(byte[] data) {
        this.data = data;
    }

    private ElementCounts(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<ElementCounts> CREATOR = new Parcelable.Creator<ElementCounts>() {
        @Override
        public ElementCounts createFromParcel(Parcel parcel) {
            return new ElementCounts(parcel);
        }

        @Override
        public ElementCounts[] newArray(int size) {
            return new ElementCounts[size];
        }
    };
}
