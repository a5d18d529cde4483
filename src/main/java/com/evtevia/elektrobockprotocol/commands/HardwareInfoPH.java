/*
 * Reads a seven-byte hardware info reply: byte 2 carries active unit flags, bytes 3 to 5 give
 * model, manufacturer and hardware ids, and byte 6 holds features. Only the seven-byte length in
 * testData separates it from HardwareInfoPT32, which shares the 5, 3 header but is eight bytes
 * long. The no-argument constructor builds a zeroed record with that header, and testData accepts
 * it.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.UnitModel;

/**
 * <p/>
 * <b>Hardware info</b>
 * data[0] == 5<br>
 * data[1] == 3<br>
 * data[2] == active unit flags<br>
 * data[3] == unit model<br>
 * data[4] == unit manufacturer id<br>
 * data[5] == unit hardware id<br>
 * data[6] == features
 */
public class HardwareInfoPH extends HardwareInfoBase {
	/**
	 * Several constants share a bit value, such as ACTIVE_CLIENT and POCKET_HOME_PLUS both at
	 * 0x01, so a constant only has meaning together with the byte it is tested against; here only
	 * POCKET_HOME_PLUS is tested, on byte 2.
	 */
	public static final int POCKET_HOME_PLUS = 0x01;
	public static final int ACTIVE_CLIENT = 0x01;
	public static final int OPEN_THERM = 0x02;
	public static final int SUPPORTS_TEMPERATURE_STATISTICS = 0x02;
	public static final int ONLY_EQUITHERM_REGULATION = 0x04;
	public static final int SUPPORTS_ELEMENT_GROUPS_AND_NAMES = 0x04;
	public static final int ENGLISH_VERSION = 0x08;
	public static final int EXTERNAL_SENSOR_CONNECTED = 0x08;
	public static final int WARNING_SMS_DISABLED = 0x10;
	public static final int GSM_MODULE_CONNECTED = 0x10;
	public static final int INTERNAL_SENSOR_DISABLED = 0x20;
	public static final int BLUETOOTH_MODULE_CONNECTED = 0x20;
	public static final int SENSOR_ERROR = 0x40;
	public static final int SUPPORTS_GET_CENTRAL_UNIT_TYPE = 0x40;
	public static final int WIFI_MODULE_CONNECTED = 0x80;

	public boolean getActiveUnit() {
		return hasFlag(2, POCKET_HOME_PLUS);
	}

	public UnitModel getUnitModel() {
		return UnitModel.fromValue(getByte(3));
	}

	public int getManufacturerId() {
		return getByte(4);
	}

	public int getHardwareId() {
		return getByte(5);
	}

	/**
	 * Returns the whole byte without masking any bit.
	 */
	public int getFeatures() {
		return getByte(6);
	}

	public HardwareInfoPH() {
		data = new byte[]{0x05, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00};
	}

    protected HardwareInfoPH(byte[] data) {
        super(data);
    }

    protected static boolean testData(byte[] data) {
        return data.length == 7 &&
					data[0] == 5 &&
					data[1] == 3;

    }

	protected HardwareInfoPH(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<HardwareInfoPH> CREATOR = new Parcelable.Creator<HardwareInfoPH>() {
        public HardwareInfoPH createFromParcel(Parcel source) {
            return new HardwareInfoPH(source);
        }

        public HardwareInfoPH[] newArray(int size) {
            return new HardwareInfoPH[size];
        }
    };
}
