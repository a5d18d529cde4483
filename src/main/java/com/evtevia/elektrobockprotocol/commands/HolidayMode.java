package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.utils.utils.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * <p>
 * <b>Holiday Mode parameters in even and odd days</b><br>
 * data[0] == 5<br>
 * data[1] == year<br>
 * data[2] == month - 1<br>
 * data[3] == day<br>
 * data[4] == hour<br>
 * data[5] == minute<br>
 * <p>
 * or
 * <p>
 * <b>Holiday Mode parameters in even and odd days</b><br>
 * data[0] == 5<br>
 * data[1] == year<br>
 * data[2] == month<br>
 * data[3] == day<br>
 * data[4] == hour<br>
 * data[5] == minute<br>
 * data[6] == temperature<br>
 * data[7] == time step (unused)<br>
 * <p>
 * Holiday mode is enabled if data[1] != 0x80 || data[2] != 0x00 || data[3] != 0x00 || data[4] != 0x00 || data[5] != 0x00
 */
public class HolidayMode extends Command {
	public boolean isEnabled() {
		// disabled only when the date reads 0x80 0x00 0x00 0x00 0x00
		return getByte(1) != 0x80 || getByte(2) != 0x00 || getByte(3) != 0x00 || getByte(4) != 0x00 || getByte(5) != 0x00;
	}

	/**
	 * Returns null for the disabled pattern, the same one isEnabled checks.
	 */
	public Calendar getEndDate() {
		final int year = getByte(1);
		final int month = getByte(2);
		final int day = getByte(3);
		final int hour = getByte(4);
		final int minute = getByte(5);

		if (year == 0x80 && month == 0x00 && day == 0x00 && hour == 0x00 && minute == 0x00) {
			return null;
		} else {
			// The month byte goes in unchanged, so it is read as zero-based (0 means January). The
			// year is an offset from 2000, so 24 gives 2024.
			return new GregorianCalendar(year + 2000, month, day, hour, minute);
		}
	}

	/**
	 * Only 8-byte frames carry data[6]. In the 7-byte form this byte is outside the documented
	 * layout.
	 */
	public int getTemperature() {
		return getByte(6);
	}

	public String toLog() {
		return toString() +
				" { enabled: " + isEnabled() +
				", date: " + DateUtils.formatCalendar(getEndDate(), "yyyy-MM-dd HH:mm") +
				", temperature: " + getTemperature() +
				" }";
	}

    protected HolidayMode(byte[] data) {
        this.data = data;
    }

    protected static boolean testData(byte[] data) {
        // Only the first byte is checked. Other 7- and 8-byte frames starting with 5, such as
        // hardware info, heating element and OpenTherm info, also pass this test.
        return (data.length == 7 || data.length == 8) &&
					data[0] == 5;
    }

    private HolidayMode(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<HolidayMode> CREATOR = new Parcelable.Creator<HolidayMode>() {
        public HolidayMode createFromParcel(Parcel source) {
            return new HolidayMode(source);
        }

        public HolidayMode[] newArray(int size) {
            return new HolidayMode[size];
        }
    };
}
