/*
 * Supplies the whole-degree part of each zone's measured temperature from a 35-byte packet whose
 * byte 0 is 12 and whose byte 1 is the CURRENT_TEMPERATURE code. ZoneStatusFlags supplies the
 * tenths. Each class's updateZone keeps the other's part of zone.currentTemperature, so the two
 * packets can be applied in either order.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtevia.elektrobockprotocol.model.Zone;

public class ZoneCurrentTemperatures extends ZoneProperties {

    public static final int TEMPERATURE_MASK = 0x7F;
    public static final int TEMPERATURE_NEGATIVE = 0x80;

    public float getCurrentTemperature(int index) {
        // The low 7 bits are whole degrees and bit 0x80 is the sign, so 0x16 gives 22.0 and 0x96
        // gives -22.0. This packet never carries tenths.
        float temperature = (float) getByte(index + 3, TEMPERATURE_MASK);
        if (hasFlag(index + 3, TEMPERATURE_NEGATIVE)) {
            temperature = -temperature;
        }
        return temperature;
    }

    @Override
    public void updateZone(Zone zone) {
        // Example: a zone at 20.4 that receives 0x16 becomes 22 + 0.4 = 22.4. The kept part comes
        // from Math.floor, so a previous -3.4 contributes 0.6.
        super.updateZone(zone);
        // keep the tenths already known, replace the whole degrees
        zone.currentTemperature = getCurrentTemperature(zone.id) + (float)(zone.currentTemperature - Math.floor(zone.currentTemperature));
    }

    @Override
    public String toLog() {
        StringBuilder zonesBuilder = new StringBuilder();
        String delimiter = "";
        // Only the counted sensors are logged, each as a signed whole-degree float.
        for (int i = 0; i < getSensorsCount(); i++) {
            zonesBuilder
                    .append(delimiter)
                    .append("  { ")
                    .append("currentTemperature: ").append(getCurrentTemperature(i)).append(" ")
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
        // Accepted only if the property byte matches CURRENT_TEMPERATURE and the packet is 35
        // bytes long.
        return
                data.length == 32 + 3 &&
                        data[0] == 12 &&
                        data[1] == GetZoneProperties.Property.CURRENT_TEMPERATURE.value();
    }

    protected ZoneCurrentTemperatures(byte[] data) {
        super(data);
    }

    public static final Parcelable.Creator<ZoneCurrentTemperatures> CREATOR = new Parcelable.Creator<ZoneCurrentTemperatures>() {
        @Override
        public ZoneCurrentTemperatures createFromParcel(Parcel in) {
            return new ZoneCurrentTemperatures(in);
        }

        @Override
        public ZoneCurrentTemperatures[] newArray(int size) {
            return new ZoneCurrentTemperatures[size];
        }
    };

    protected ZoneCurrentTemperatures(Parcel parcel) {
        super(parcel);
    }
}
