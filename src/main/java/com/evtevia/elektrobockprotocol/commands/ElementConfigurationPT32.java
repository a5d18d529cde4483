/*
 * Decodes a configuration frame that carries no id or type bytes, which is why getType always
 * returns PH_PT32_WIFI and getId always returns 0. Bytes 1–3 hold the whole degrees and tenths of
 * an internal and an external measured temperature. Byte 4 holds a one-based program, byte 5 the
 * mode flags plus two sign bits, byte 6 the set temperature in half degrees, and byte 7 the state
 * flags. updateElement copies these into an Element and checks the temperature program to detect a
 * manual override of automatic mode.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Element;
import com.evtevia.elektrobockprotocol.model.TemperatureProgram;

public class ElementConfigurationPT32 extends ElementConfigurationBase {
    public float getInternalCurrentTemperature() {
        // Byte 1 gives whole degrees and the low nibble of byte 3 gives tenths: 21 and 0x35 give
        // 21.5, and bit 7 of byte 5 makes it -21.5.
        float temperature = getByte(1) + ((getByte(3) & 0x0f) * 0.1f);

        if(hasFlag(5, INTERNAL_CURRENT_TEMPERATURE_NEGATIVE)) {
            temperature *= -1.0f;
        }

        return temperature;
    }

    public float getExternalCurrentTemperature() {
        // The high nibble of byte 3 gives tenths here: with 0x35 that is 3, so byte 2 plus 0.3,
        // and bit 6 of byte 5 makes it negative.
        float temperature = getByte(2) + (((getByte(3) >> 4) & 0x0f) * 0.1f);

        if(hasFlag(5, EXTERNAL_CURRENT_TEMPERATURE_NEGATIVE)) {
            temperature *= -1.0f;
        }

        return temperature;
    }

    public int getProgram() {
        return getByte(4) - 1;
    }

    public Element.Mode getMode() {
        return hasFlag(5, AUTOMATIC_MODE)
                ? Element.Mode.AUTO
                : Element.Mode.MANUAL;
    }

    public boolean getHolidayMode() {
        return hasFlag(5, HOLIDAY_MODE);
    }

    public boolean getRecordToEEPROM() {
        return hasFlag(5, RECORD_TO_EEPROM);
    }

    public boolean getWirelessVariant() {
        return hasFlag(5, WIRELESS_VARIANT);
    }

    public int getTemperature() {
        return getByte(6);
    }

    public boolean getLowBattery() {
        return hasFlag(7, LOW_BATTERY);
    }

    public boolean getCommunicationError() {
        return hasFlag(7, COMMUNICATION_ERROR);
    }

    public boolean getEnabled() {
        return !hasFlag(7, DISABLED);
    }

    public boolean getAntiFreezeProtection() {
        return hasFlag(7, ANTI_FREEZE_PROTECTION);
    }

    public boolean getExternalSensorStop() {
        return hasFlag(7, EXTERNAL_SENSOR_STOP);
    }

    public boolean getExternalSensorError() {
        return hasFlag(7, EXTERNAL_SENSOR_ERROR);
    }

    public boolean getSwitchedOutput() {
        return hasFlag(7, SWITCHED_OUTPUT);
    }

    public void updateElement(Element element, TemperatureProgram temperatureProgram) {
        Element.Mode mode = getMode();
        int temperature = getTemperature();

        // element.mode may become AUTO_TEMPORARY_MANUAL, but the local mode keeps the raw flag, so
        // the temperature below is filed by AUTO or MANUAL only. temperatureProgram is
        // dereferenced only in AUTO mode and must be non-null then.
        element.mode = getMode();

        if(element.mode == Element.Mode.AUTO) {
            if(temperatureProgram.days != null && temperatureProgram.getCurrentTemperature() != temperature) {
                element.mode = Element.Mode.AUTO_TEMPORARY_MANUAL;
            }
        }

        // A reported temperature of 0 leaves both stored temperatures unchanged.
        if(temperature != 0) {
            if(mode == Element.Mode.MANUAL) {
                element.manualTemperature = temperature;
            } else {
                element.autoTemperature = temperature;
            }
        }

        // Only the internal measured temperature is stored, while the external one appears only in
        // toLog.
        element.currentTemperature = getInternalCurrentTemperature();
        element.program = getProgram();
        element.holiday = getHolidayMode();
        element.lowBattery = getLowBattery();
        element.communicationError = getCommunicationError();
        element.enabled = getEnabled();
        element.switchedOutput = getSwitchedOutput();
    }

    @Override
    public Element.Type getType() {
        return Element.Type.PH_PT32_WIFI;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public String toLog() {
        // The set temperature is halved for display, so a raw 40 prints as 20.0°C.
        return toString()+" {"+
                " internalCurrentTemperature: "+getInternalCurrentTemperature()+"\u00B0C, "+
                "externalCurrentTemperature: "+getExternalCurrentTemperature()+"\u00B0C, "+
                "program: "+getProgram()+", "+
                "mode: "+getMode()+", "+
                "holidayMode: "+getHolidayMode()+", "+
                "recordToEEPROM: "+getRecordToEEPROM()+", "+
                "wirelessVariant: "+getWirelessVariant()+", "+
                "temperature: "+(getTemperature() * 0.5f)+"\u00B0C, "+
                "lowBattery: "+getLowBattery()+", "+
                "communicationError: "+getCommunicationError()+", "+
                "enabled: "+getEnabled()+", "+
                "antiFreezeProtection: "+getAntiFreezeProtection()+", "+
                "externalSensorStop: "+getExternalSensorStop()+", "+
                "externalSensorError: "+getExternalSensorError()+", "+
                "switchedOutput: "+getSwitchedOutput()+
                " }";
    }

    public static final int AUTOMATIC_MODE =                    0b00000001;
    public static final int HOLIDAY_MODE =                      0b00000010;
    public static final int RECORD_TO_EEPROM =                  0b00000100;
    public static final int WIRELESS_VARIANT =                  0b00001000;

    /**
     * These sign bits share byte 5 with the mode flags, taking bits 7 and 6.
     */
    public static final int INTERNAL_CURRENT_TEMPERATURE_NEGATIVE = 0b10000000;
    public static final int EXTERNAL_CURRENT_TEMPERATURE_NEGATIVE = 0b01000000;

    /**
     * The byte-7 bit positions differ from ElementConfigurationPH: DISABLED is 0x04 here and 0x08
     * there, so the two classes' constants are not interchangeable.
     */
    public static final int LOW_BATTERY =                       0b00000001;
    public static final int COMMUNICATION_ERROR =               0b00000010;
    public static final int DISABLED =                          0b00000100;
    public static final int ANTI_FREEZE_PROTECTION =            0b00001000;
    public static final int EXTERNAL_SENSOR_STOP =              0b00010000;
    public static final int EXTERNAL_SENSOR_ERROR =             0b00100000;
    public static final int SWITCHED_OUTPUT =                   0b01000000;

    public static final Parcelable.Creator<ElementConfigurationPT32> CREATOR = new Parcelable.Creator<ElementConfigurationPT32>() {
        @Override
        public ElementConfigurationPT32 createFromParcel(Parcel parcel) {
            return new ElementConfigurationPT32(parcel);
        }

        @Override
        public ElementConfigurationPT32[] newArray(int size) {
            return new ElementConfigurationPT32[size];
        }
    };

    protected ElementConfigurationPT32(byte[] data) {
        super(data);
    }

    protected ElementConfigurationPT32(Parcel parcel) {
        super(parcel);
    }
}
