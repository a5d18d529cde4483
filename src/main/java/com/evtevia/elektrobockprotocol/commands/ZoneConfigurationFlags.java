/*
 * Decodes a per-zone configuration bitmask from a 35-byte packet whose byte 0 is 12 and whose byte
 * 1 is the CONFIGURATION_FLAGS code. Each zone has one byte at index + 3, and each getter tests
 * one bit of it. updateZone sets the state through ZoneProperties and then copies the flags and
 * the THERMOSTAT or SENSOR type onto the zone. ZoneStatusFlags.updateZone can replace that type if
 * it runs afterwards.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Zone;

public class ZoneConfigurationFlags extends ZoneProperties {

    /**
     * These are single-bit masks for a zone byte. DISABLED and NON_PRIORITY are read inverted, so
     * a zero byte means the zone is enabled and has priority.
     */
    public static final int AUTO = 1;
    public static final int MANUAL = 2;
    public static final int DISABLED = 4;
    public static final int HOLIDAY_MODE = 8;
    public static final int NON_PRIORITY = 16;
    public static final int THERMOSTAT = 32;
    public static final int ATTENUATION = 128;

    public boolean isAuto(int index) {
        return hasFlag(index + 3, AUTO);
    }

    public boolean isManual(int index) {
        return hasFlag(index + 3, MANUAL);
    }

    public boolean isEnabled(int index) {
        // The zone counts as enabled only while the DISABLED bit is clear.
        return !hasFlag(index + 3, DISABLED);
    }

    public boolean isHolidayMode(int index) {
        return hasFlag(index + 3, HOLIDAY_MODE);
    }

    public boolean isPriority(int index) {
        // Inverted like isEnabled: priority holds while NON_PRIORITY is clear.
        return !hasFlag(index + 3, NON_PRIORITY);
    }

    public Zone.Type getType(int index) {
        // Example: byte 0x21 sets AUTO and THERMOSTAT, so the zone is auto, enabled, priority and
        // THERMOSTAT. Byte 0x00 gives SENSOR.
        return hasFlag(index + 3, THERMOSTAT) ? Zone.Type.THERMOSTAT : Zone.Type.SENSOR;
    }

    public boolean isAttenuation(int index) {
        return hasFlag(index + 3, ATTENUATION);
    }


    @Override
    public void updateZone(Zone zone) {
        // The state is set first. The flags are still read for ids at or above the sensor count,
        // which are then marked DELETED.
        super.updateZone(zone);
        zone.isAuto = isAuto(zone.id);
        zone.isEnabled = isEnabled(zone.id);
        zone.isHolidayMode = isHolidayMode(zone.id);
        zone.isPriority = isPriority(zone.id);
        zone.type = getType(zone.id);
        zone.isAttenuation = isAttenuation(zone.id);
    }

    @Override
    public String toLog() {
        StringBuilder zonesBuilder = new StringBuilder();
        String delimiter = "";
        for (int i = 0; i < getSensorsCount(); i++) {
            // Loops only over the counted sensors, not all 32 slots.
            zonesBuilder.append(delimiter)
                    .append("  { ")
                    .append("isAuto: ").append(isAuto(i)).append(", ")
                    .append("isManual: ").append(isManual(i)).append(", ")
                    .append("isEnabled: ").append(isEnabled(i)).append(", ")
                    .append("isHolidayMode: ").append(isHolidayMode(i)).append(", ")
                    .append("isPriority: ").append(isPriority(i)).append(", ")
                    .append("type: ").append(getType(i)).append(", ")
                    .append("isAttenuation: ").append(isAttenuation(i)).append(" ")
                    .append("}");
            delimiter = ",\n";
        }
        return toString() + " {\n"
                + "sensorsCount: " + getSensorsCount() + ",\n"
                + "zones: [\n"
                + zonesBuilder.toString() + "\n"
                + "] }";
    }

    protected static boolean testData(byte[] data) {
        // The packet is accepted only if the property byte matches CONFIGURATION_FLAGS, so packets
        // for other zone properties are left to their own classes.
        return
                data.length == 32 + 3 &&
                        data[0] == 12 &&
                        data[1] == GetZoneProperties.Property.CONFIGURATION_FLAGS.value();
    }

    protected ZoneConfigurationFlags(byte[] data) {
        super(data);
    }

    public static final Parcelable.Creator<ZoneConfigurationFlags> CREATOR = new Parcelable.Creator<ZoneConfigurationFlags>() {
        @Override
        public ZoneConfigurationFlags createFromParcel(Parcel in) {
            return new ZoneConfigurationFlags(in);
        }

        @Override
        public ZoneConfigurationFlags[] newArray(int size) {
            return new ZoneConfigurationFlags[size];
        }
    };

    protected ZoneConfigurationFlags(Parcel parcel) {
        super(parcel);
    }
}
