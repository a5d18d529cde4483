package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.OddEvenModePH;

/**
 * <p/>
 * <b>No data</b>
 * data[0] == 3<br>
 * data[1] == not used<br>
 * data[2] == even odd mode<br>
 * data[3] == flags<br>
 * bit 0 != 0 - holiday mode<br>
 * Other bits are not used<br>
 * data[4] == not used, 32<br>
 * data[5] == elements count<br>
 * data[6] == not used, 32<br>
 */
public class NoData extends Command {
	public static final int HOLIDAY_MODE = 0x01;

	public NoData(final OddEvenModePH oddEvenMode, final boolean holidayMode , int elementsCount) {
		// 12 and Priority.LOWER go to the Command constructor.
		super(12, Priority.LOWER);
		final int holidayModeFlag = holidayMode ? HOLIDAY_MODE : 0;
		// Every value is masked to one byte, so an elementsCount of 300 is sent as 44.
		this.data = new byte[]{0x03, 0x00, (byte) (oddEvenMode.value() & 0xFF), (byte) (holidayModeFlag & 0xFF), 32, (byte) (elementsCount & 0xFF), 32};
	}

	/**
	 * Returns the raw byte, not an OddEvenModePH.
	 */
	public int getEvenOddMode() {
		return getByte(2);
	}

	public boolean getHolidayMode() {
		return (getByte(3) & HOLIDAY_MODE) != 0;
	}

	public int getElementsCount() {
		return getByte(5);
	}

    @Override
    public Command createResponse(byte[] data) {
        // Any frame that createCommand recognises is accepted as the reply.
        return createCommand(data);
    }

	public String toLog() {
		return toString() +
				" { evenOddMode: " + getEvenOddMode() +
				", holidayMode: " + getHolidayMode() +
				", elementsCount: " + getElementsCount() +
				" }";
	}

    protected NoData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<NoData> CREATOR = new Parcelable.Creator<NoData>() {
        public NoData createFromParcel(Parcel source) {
            return new NoData(source);
        }

        public NoData[] newArray(int size) {
            return new NoData[size];
        }
    };
}
