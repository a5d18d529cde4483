/*
 * Reads an eight-byte hardware info reply: bytes 2 to 5 form the firmware version, byte 6 the
 * thermostat model, and byte 7 is a flag byte with WIRELESS and HAS_EEPROM bits. testData tells it
 * from HardwareInfoPH by length alone, since both start with 5, 3.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.ThermostatModel;

/**
 * <p/>
 * <b>Hardware info</b>
 * data[0] == 5<br>
 * data[1] == 3<br>
 * data[2-5] == firmware version<br>
 * data[6] == thermostat model<br>
 * data[7] == flags
 */
public class HardwareInfoPT32 extends HardwareInfoBase {
	public static final int WIRELESS = 0x01;
	public static final int HAS_EEPROM = 0x02;

	public String getFirmwareVersion() {
		// Each byte is printed in hex with no padding and a dot after the second byte, so bytes 1,
		// 2, 0, 5 give "12.05" while 1, 10, 0, 3 give "1a.03".
		return String.format("%x%x.%x%x", getByte(2), getByte(3), getByte(4), getByte(5));
	}

	public ThermostatModel getThermostatModel() {
		return ThermostatModel.fromValue(getByte(6));
	}

	public boolean isWireless() {
		return hasFlag(7, WIRELESS);
	}

	public boolean hasEeprom() {
		return hasFlag(7, HAS_EEPROM);
	}

	/**
	 * Zeroed eight-byte record that passes testData.
	 */
	public HardwareInfoPT32() {
		data = new byte[]{0x05, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	}

	public String toLog() {
		return toString() +
				" { firmwareVersion: " + getFirmwareVersion() +
				", thermostatModel: " + getThermostatModel() +
				", isWireless: " + isWireless() +
				", hasEeprom: " + hasEeprom() +
				" }";
	}

    protected HardwareInfoPT32(byte[] data) {
        super(data);
    }

    protected static boolean testData(byte[] data) {
        return data.length == 8 &&
					data[0] == 5 &&
					data[1] == 3;

    }

	protected HardwareInfoPT32(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<HardwareInfoPT32> CREATOR = new Parcelable.Creator<HardwareInfoPT32>() {
        public HardwareInfoPT32 createFromParcel(Parcel source) {
            return new HardwareInfoPT32(source);
        }

        public HardwareInfoPT32[] newArray(int size) {
            return new HardwareInfoPT32[size];
        }
    };
}
