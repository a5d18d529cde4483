/*
 * Decodes a per-zone status byte from a 35-byte packet whose byte 0 is 12 and whose byte 1 is the
 * STATUS_FLAGS code. The low nibble gives the tenths of the measured temperature, which updateZone
 * merges with the whole degrees kept from ZoneCurrentTemperatures. The upper bits flag
 * measurement, switched output and error. Zones without a measured temperature also get their type
 * from their id.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Zone;

public class ZoneStatusFlags extends ZoneProperties {

    public static final int TENTHS_OF_TEMPERATURE_MASK = 0x0F;
    public static final int TEMPERATURE_MEASURED = 0x20;
    public static final int SWITCHED_OUTPUT = 0x40;
    public static final int TEMPERATURE_ERROR = 0x80;

    public float getCurrentTemperature(int index) {
        // Example: byte 0x27 has a low nibble of 7, giving 0.7, and bit 0x20 is set, so the zone
        // is also reported as measured.
        return (float) getByte(index + 3, TENTHS_OF_TEMPERATURE_MASK) * 0.1f;
    }

    public boolean isTemperatureMeasured(int index) {
        return hasFlag(index + 3, TEMPERATURE_MEASURED);
    }

    public boolean isSwitchedOutput(int index) {
        return hasFlag(index + 3, SWITCHED_OUTPUT);
    }

    public boolean isTemperatureError(int index) {
        return hasFlag(index + 3, TEMPERATURE_ERROR);
    }


    @Override
    public void updateZone(Zone zone) {
        // The state is set first. Example: a zone at 22.0 whose byte has nibble 7 becomes 22 + 0.7
        // = 22.7.
        super.updateZone(zone);
        // keep the whole degrees already known, replace the tenths
        zone.currentTemperature = (float) Math.floor(zone.currentTemperature) + getCurrentTemperature(zone.id);
        zone.isTemperatureMeasured = isTemperatureMeasured(zone.id);
        zone.isTemperatureError = isTemperatureError(zone.id);
        zone.isSwitchedOutput = isSwitchedOutput(zone.id);
        // For unmeasured zones, the type is chosen by parity: even ids become PUMP and odd ids
        // become BOILER. This replaces the type set by ZoneConfigurationFlags.updateZone unless
        // that method runs afterwards.
        if (!isTemperatureMeasured(zone.id)) {
            zone.type = zone.id % 2 == 0 ? Zone.Type.PUMP : Zone.Type.BOILER;
        }
    }

    @Override
    public String toLog() {
        StringBuilder zonesBuilder = new StringBuilder();
        String delimiter = "";
        // Only the counted sensors are logged; the tenths are shown alone, without the whole
        // degrees.
        for (int i = 0; i < getSensorsCount(); i++) {
            zonesBuilder.append(delimiter)
                    .append("  { ")
                    .append("currentTemperature: ").append(getCurrentTemperature(i)).append(", ")
                    .append("isTemperatureMeasured: ").append(isTemperatureMeasured(i)).append(", ")
                    .append("isSwitchedOutput: ").append(isSwitchedOutput(i)).append(", ")
                    .append("isTemperatureError: ").append(isTemperatureError(i)).append(" ")
                    .append("}");
            delimiter = ",\n";
        }
        return toString() + " {\n"
                + "sensorsCount: " + getSensorsCount() + ",\n"
                + "zones: [\n"
                + zonesBuilder.toString() + "\n"
                + "]}";
    }

    protected static boolean testData(byte[] data) {
        return
                data.length == 32 + 3 &&
                        data[0] == 12 &&
                        data[1] == GetZoneProperties.Property.STATUS_FLAGS.value();
    }

    protected ZoneStatusFlags(byte[] data) {
        super(data);
    }

    public static final Parcelable.Creator<ZoneStatusFlags> CREATOR = new Parcelable.Creator<ZoneStatusFlags>() {
        @Override
        public ZoneStatusFlags createFromParcel(Parcel in) {
            return new ZoneStatusFlags(in);
        }

        @Override
        public ZoneStatusFlags[] newArray(int size) {
            return new ZoneStatusFlags[size];
        }
    };

    protected ZoneStatusFlags(Parcel parcel) {
        super(parcel);
    }
}
