/*
 * Reads a seven-byte heating element reply that gives an element's id, type and position. testData
 * requires the 5, 8 header and a zero in byte 6, which none of the getters read.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Element;

/**
 * <p/>
 * <b>Heating Element</b>
 * data[0] == 5<br>
 * data[1] == 8<br>
 * data[2-3] == element id<br>
 * data[4] == type<br>
 * data[5] == position
 */
public class HeatingElement extends Command {
	public Element.Type getType() {
		return Element.Type.fromValue(getByte(4));
	}

	public int getId() {
		// Subtracts one from the two-byte value of bytes 2 and 3, so a stored 1 yields id 0 and a
		// stored 0 yields -1.
		return getShort(2, 3) - 1;
	}

	public int getPosition() {
		return getByte(5);
	}

	public String toLog() {
		return toString() +
				" { type: " + getType() +
				", id: " + getId() +
				", position: " + getPosition() +
				" }";
	}

    protected static boolean testData(byte[] data) {
        return data.length == 7 &&
					data[0] == 5 &&
					data[1] == 8 &&
					data[6] == 0x00;
    }

	protected HeatingElement(byte[] data) {
		this.data = data;
	}

	protected HeatingElement(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<HeatingElement> CREATOR = new Parcelable.Creator<HeatingElement>() {
        public HeatingElement createFromParcel(Parcel source) {
            return new HeatingElement(source);
        }

        public HeatingElement[] newArray(int size) {
            return new HeatingElement[size];
        }
    };
}
