/*
 * Reads a 35-byte packet whose byte 0 is 12 and whose byte 1 is the MANUAL_TEMPERATURE code, with
 * one raw manual-temperature byte per zone at index + 3. updateZone sets the zone state through
 * ZoneProperties and then copies the zone's value. toLog prints one entry for each counted sensor.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Zone;

public class ZoneManualTemperatures extends ZoneProperties {

    public int getManualTemperature(int index) {
        // Index 0 reads byte 3. The byte is returned without any scaling or sign handling.
        return getByte(index + 3);
    }

    @Override
    public void updateZone(Zone zone) {
        super.updateZone(zone);
        // zone.id selects the slot, so it must lie within 0–31.
        zone.manualTemperature = getManualTemperature(zone.id);
    }

    @Override
    public String toLog() {
        StringBuilder zonesBuilder = new StringBuilder();
        String delimiter = "";
        // The loop is bounded by getSensorsCount rather than the 32 slots, so slots beyond the
        // count are left out of the log.
        for (int i = 0; i < getSensorsCount(); i++) {
            zonesBuilder
                    .append(delimiter)
                    .append("  { ")
                    .append("manualTemperature: ").append(getManualTemperature(i)).append(" ")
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
                        data[1] == GetZoneProperties.Property.MANUAL_TEMPERATURE.value();
    }

    protected ZoneManualTemperatures(byte[] data) {
        super(data);
    }

    public static final Parcelable.Creator<ZoneManualTemperatures> CREATOR = new Parcelable.Creator<ZoneManualTemperatures>() {
        @Override
        public ZoneManualTemperatures createFromParcel(Parcel in) {
            return new ZoneManualTemperatures(in);
        }

        @Override
        public ZoneManualTemperatures[] newArray(int size) {
            return new ZoneManualTemperatures[size];
        }
    };

    protected ZoneManualTemperatures(Parcel parcel) {
        super(parcel);
    }
}
