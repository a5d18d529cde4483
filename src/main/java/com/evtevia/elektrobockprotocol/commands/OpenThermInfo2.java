/*
 * Decodes the second OpenTherm info reply, an eight-byte record whose header 5, 1 tells it from
 * OpenThermInfo1 (5, 0) and HardwareInfoPT32 (5, 3), which have the same length. Bytes 2 to 6 are
 * returned as raw values for the central heating temperatures, modulation and PWH flow rate. Byte
 * 7 is a flag byte that getHeatingMode and the boolean getters test with the constants below.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.HeatingMode;

/**
 * <p/>
 * <b>Info Open Therm 2</b>
 * data[0] == 5<br>
 * data[1] == 1<br>
 * data[2] == required CH temperature<br>
 * data[3] == current CH temperature<br>
 * data[4] == modulation percentage<br>
 * data[5] == PWH flow rate<br>
 * data[6] == reverse CH temperature<br>
 * data[7] == flags
 */
public class OpenThermInfo2 extends Command {
	/**
	 * Bits of byte 7; the first three have the same values as in OpenThermInfo1.
	 */
	public static final int COMMUNICATION_OK = 0x01;
	public static final int OPEN_THERM_MINUS = 0x02;
	public static final int EQUITHERM_MODE = 0x04;
	public static final int FLOW_ERROR = 0x08;
	public static final int REVERSE_TEMPERATURE_ERROR = 0x10;
	public static final int HEATING_TO_PWH = 0x20;
	public static final int HEATING_TO_CH = 0x40;

	public HeatingMode getHeatingMode() {
		// HEATING_TO_CH wins when both heating bits are set: flags 0x60 give CH, 0x20 alone gives
		// PWH, and neither bit gives OFF.
		final boolean heatingToCH = hasFlag(7, HEATING_TO_CH);
		final boolean heatingToPWH = hasFlag(7, HEATING_TO_PWH);

        return heatingToCH
                ? HeatingMode.CH
                : (heatingToPWH ? HeatingMode.PWH : HeatingMode.OFF);
	}

	public int getCentralHeatingRequiredTemperature() {
		return getByte(2);
	}

	public int getCentralHeatingCurrentTemperature() {
		return getByte(3);
	}

    /**
     * The reverse temperature comes from byte 6, after the flow rate in byte 5, not next to the
     * other central heating temperatures.
     */
    public int getCentralHeatingReverseTemperature() {
        return getByte(6);
    }

	public int getModulationPercentage() {
		return getByte(4);
	}

	public int getPwhFlowRate() {
		return getByte(5);
	}

    public boolean isPwhFlowError() {
        return hasFlag(7, FLOW_ERROR);
    }

    public boolean isReverseTemperatureError() {
        return hasFlag(7, REVERSE_TEMPERATURE_ERROR);
    }

	public boolean isOpenThermCommunicationError() {
		// Inverted: reports an error when COMMUNICATION_OK is clear, so flags 0x00 read as a
		// communication error.
		return !hasFlag(7, COMMUNICATION_OK);
	}

	public boolean isOpenThermMinus() {
		return hasFlag(7, OPEN_THERM_MINUS);
	}

	public boolean isEquithermMode() {
		return hasFlag(7, EQUITHERM_MODE);
	}

	public String toLog() {
		return toString() +
				" { heatingMode: " + getHeatingMode() +
				", centralHeatingRequiredTemperature: " + getCentralHeatingRequiredTemperature() +
				", centralHeatingCurrentTemperature: " + getCentralHeatingCurrentTemperature() +
                ", centralHeatingReverseTemperature: " + getCentralHeatingReverseTemperature() +
                ", modulationPercentage: " + getModulationPercentage() +
				", pwhFlowRate: " + getPwhFlowRate() +
                ", pwhFlowError: " + isPwhFlowError() +
                ", reverseTemperatureError: " + isReverseTemperatureError() +
				", openThermCommunicationError: " + isOpenThermCommunicationError() +
				", openThermMinus: " + isOpenThermMinus() +
				", equithermMode: " + isEquithermMode() +
				" }";
	}

    protected OpenThermInfo2(byte[] data) {
		this.data = data;
	}

    protected static boolean testData(byte[] data) {
        // This has the same length as OpenThermInfo1 and HardwareInfoPT32, so byte 1 alone decides
        // which class claims the bytes.
        return data.length == 8 &&
					data[0] == 5 &&
					data[1] == 1;
    }

	private OpenThermInfo2(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<OpenThermInfo2> CREATOR = new Parcelable.Creator<OpenThermInfo2>() {
        public OpenThermInfo2 createFromParcel(Parcel source) {
            return new OpenThermInfo2(source);
        }

        public OpenThermInfo2[] newArray(int size) {
            return new OpenThermInfo2[size];
        }
    };
}
