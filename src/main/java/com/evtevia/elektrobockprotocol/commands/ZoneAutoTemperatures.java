/*
 * Reads a 35-byte packet whose byte 0 is 12 and whose byte 1 is the AUTO_TEMPERATURE code, with
 * one raw auto temperature per zone. updateZone first lets ZoneProperties set the zone state and
 * then copies that zone's value. toLog lists one value for each counted sensor.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Zone;

public class ZoneAutoTemperatures extends ZoneProperties {

    public int getAutoTemperature(int index) {
        // Zone values start after the code, property and count bytes, so index 0 reads byte 3 and
        // index 31 reads the last byte, 34.
        return getByte(index + 3);
    }

    @Override
    public void updateZone(Zone zone) {
        super.updateZone(zone);
        // zone.id is the slot index, so it must lie within 0–31 to stay inside the packet.
        zone.autoTemperature = getAutoTemperature(zone.id);
    }

    @Override
    public String toLog() {
        StringBuilder zonesBuilder = new StringBuilder();
        String delimiter = "";
        for (int i = 0; i < getSensorsCount(); i++) {
            zonesBuilder
                    .append(delimiter)
                    .append("  { ")
                    .append("autoTemperature: ").append(getAutoTemperature(i)).append(" ")
                    .append("}");
            // The delimiter is empty before the first entry and ",\n" before every later one, so
            // no trailing comma appears.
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
                        data[1] == GetZoneProperties.Property.AUTO_TEMPERATURE.value();
    }

    protected ZoneAutoTemperatures(byte[] data) {
        super(data);
    }

    public static final Parcelable.Creator<ZoneAutoTemperatures> CREATOR = new Parcelable.Creator<ZoneAutoTemperatures>() {
        @Override
        public ZoneAutoTemperatures createFromParcel(Parcel in) {
            return new ZoneAutoTemperatures(in);
        }

        @Override
        public ZoneAutoTemperatures[] newArray(int size) {
            return new ZoneAutoTemperatures[size];
        }
    };

    protected ZoneAutoTemperatures(Parcel parcel) {
        super(parcel);
    }
}
