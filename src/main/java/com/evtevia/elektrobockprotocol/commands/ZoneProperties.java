/*
 * Shared base for the per-zone property packets. Byte 2 holds the sensor count, and updateZone
 * marks each zone NORMAL or DELETED before subclasses add their own fields.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

import com.evtevia.elektrobockprotocol.model.Zone;

public abstract class ZoneProperties extends Command {

    protected GetZoneProperties.Property mProperty;

    public int getSensorsCount() {
        return getByte(2);
    }

    public void updateZone(Zone zone) {
        // Example: with a count of 4, ids 0–3 are NORMAL and id 4 is DELETED.
        zone.state = zone.id < getSensorsCount() ? Zone.State.NORMAL : Zone.State.DELETED;
    }

    @Override
    public String toLog() {
        return toString() + " { sensorsCount: " + getSensorsCount() + " }";
    }


    protected ZoneProperties(byte[] data) {
        this.data = data;
    }

    protected ZoneProperties(Parcel parcel) {
        super(parcel);
    }
}
