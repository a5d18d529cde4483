/*
 * Reads a 7-byte packet headed 0x05 0x19 and maps it onto the model class of the same name, which
 * the code must name in full because the names clash. Only the id, the remaining minutes and byte
 * 6 come from the packet. Mode is always ALL and group is always 0.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;
import android.os.Parcelable;

public class TemporaryCentralAttenuation extends Command {

    public com.evtevia.elektrobockprotocol.model.TemporaryCentralAttenuation getValue() {
        return new com.evtevia.elektrobockprotocol.model.TemporaryCentralAttenuation(isEnabled(), getId(), getMode(), getGroup(), getTemperature(), getRemainingMinutes());
    }

    public int getId() {
        // Bytes 2–3 hold a 1-based number, so a value of 1 becomes id 0.
        return getShort(2, 3) - 1;
    }

    public com.evtevia.elektrobockprotocol.model.TemporaryCentralAttenuation.Mode getMode() {
        return com.evtevia.elektrobockprotocol.model.TemporaryCentralAttenuation.Mode.ALL;
    }

    public int getGroup() {
        return 0;
    }

    public int getRemainingMinutes() {
        return getShort(4, 5);
    }

    public boolean isEnabled() {
        // Byte 6 is both the on/off switch and the temperature. 0 means disabled; any other value
        // is a temperature in half degrees, so 42 logs as 21.0°C.
        return getByte(6) != 0;
    }

    public int getTemperature() {
        return getByte(6);
    }

    @Override
    public String toLog() {
        return toString() + " {"
                + " id: " + getId() + ","
                + " remainingMinutes: " + getRemainingMinutes() + ","
                + " enabled: " + isEnabled() + ","
                + " temperature: " + (float) getTemperature() * 0.5f + "\u00b0C"
                + " }";
    }

    protected TemporaryCentralAttenuation(byte[] data) {
        this.data = data;
    }

    protected static boolean testData(byte[] data) {
        return
        data.length == 7 &&
        data[0] == 0x05 &&
        data[1] == 0x19;
    }

    public static final Parcelable.Creator<TemporaryCentralAttenuation> CREATOR = new Parcelable.Creator<TemporaryCentralAttenuation>() {
        @Override
        public TemporaryCentralAttenuation createFromParcel(Parcel in) {
            return new TemporaryCentralAttenuation(in);
        }

        @Override
        public TemporaryCentralAttenuation[] newArray(int size) {
            return new TemporaryCentralAttenuation[size];
        }
    };

    private TemporaryCentralAttenuation(Parcel parcel) {
        super(parcel);
    }
}
