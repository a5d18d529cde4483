/*
 * Decodes the first OpenTherm info reply, an eight-byte record with header 5, 0 that holds a
 * turn-on time, the outside temperature and a flag byte. Every status getter masks byte 7 with one
 * of the constants, and toLog prints all the decoded values.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * <p/>
 * <b>Info Open Therm 1</b>
 * data[0] == 5<br>
 * data[1] == 0<br>
 * data[2] == hours / 100<br>
 * data[3] == hours % 100<br>
 * data[4] == minutes<br>
 * data[5] == outside temperature, whole degrees<br>
 * data[6] == outside temperature, tenths of a degree<br>
 * data[7] == flags
 */
public class OpenThermInfo1 extends Command {
	public static final int COMMUNICATION_OK = 0x01;
	public static final int OPEN_THERM_MINUS = 0x02;
	public static final int EQUITHERM_MODE = 0x04;
	public static final int OUTSIDE_TEMPERATURE_NEGATIVE = 0x08;
	public static final int OUTSIDE_TEMPERATURE_ERROR = 0x10;

	public int getHours() {
		// Byte 2 holds the hundreds and byte 3 the rest, so 12 and 34 give 1234 hours.
		return getByte(2) * 100 + getByte(3);
	}

	public int getMinutes() {
		return getByte(4);
	}

	public float getOutsideTemperature() {
		// Byte 5 is whole degrees and byte 6 is tenths, and the sign comes from the
		// OUTSIDE_TEMPERATURE_NEGATIVE bit. For example, 5 and 3 with that bit set give about
		// -5.3, because the float sum is not exact.
		return (hasFlag(7, OUTSIDE_TEMPERATURE_NEGATIVE) ? -1 : 1) * (getByte(5) + getByte(6) * 0.1f);
	}

	public boolean isOutsideTemperatureError() {
		return hasFlag(7, OUTSIDE_TEMPERATURE_ERROR);
	}

	public boolean isOpenThermCommunicationError() {
		// Inverted: an error is reported when the COMMUNICATION_OK bit is clear.
		return !hasFlag(7, COMMUNICATION_OK);
	}

	public boolean isOpenThermMinus() {
		return hasFlag(7, OPEN_THERM_MINUS);
	}

	public boolean isEquithermMode() {
		return hasFlag(7, EQUITHERM_MODE);
	}

	protected OpenThermInfo1(byte[] data) {
		this.data = data;
	}

	public String toLog() {
		// %02d only sets a minimum width, so 1234 hours and 5 minutes print as 1234:05.
		final String turnOnTime = String.format(Locale.getDefault(), "%02d:%02d", getHours(), getMinutes());
		return toString() +
				" { turnOnTime: " + turnOnTime +
				", outsideTemperature: " + getOutsideTemperature() +
				", outsideTemperatureError: " + isOutsideTemperatureError() +
				", openThermCommunicationError: " + isOpenThermCommunicationError() +
				", openThermMinus: " + isOpenThermMinus() +
				", equithermMode: " + isEquithermMode() +
				" }";
	}

    protected static boolean testData(byte[] data) {
        return data.length == 8 &&
					data[0] == 5 &&
					data[1] == 0;
    }

	private OpenThermInfo1(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<OpenThermInfo1> CREATOR = new Parcelable.Creator<OpenThermInfo1>() {
        public OpenThermInfo1 createFromParcel(Parcel source) {
            return new OpenThermInfo1(source);
        }

        public OpenThermInfo1[] newArray(int size) {
            return new OpenThermInfo1[size];
        }
    };
}
