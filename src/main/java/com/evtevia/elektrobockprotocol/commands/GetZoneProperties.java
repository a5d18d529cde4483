/*
 * Builds requests that ask the unit for one zone property, chosen by a Property code carried in
 * byte 1 of a seven-byte payload. Subclasses pick the property through the protected constructor,
 * and getProperty reads the same byte back so that isSame can tell apart two requests for
 * different properties.
 */
package com.evtevia.elektrobockprotocol.commands;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

public abstract class GetZoneProperties extends Command {
    protected enum Property {
        AUTO_TEMPERATURE(0),
        MANUAL_TEMPERATURE(1),
        CONFIGURATION_FLAGS(2),
        CURRENT_TEMPERATURE(4),
        STATUS_FLAGS(5);

        public static final Property DEFAULT = AUTO_TEMPERATURE;

        private static final Map<Byte, Property> MAP;

        static {
            MAP = new HashMap<>();
            for (final Property item : Property.values()) {
                MAP.put(item.mValue, item);
            }
        }

        private byte mValue;

        Property(int value) {
            mValue = (byte) value;
        }

        /**
         * Looks the code up in MAP, which the static block fills from every constant. Codes with
         * no constant fall back to DEFAULT, so fromValue(3) returns AUTO_TEMPERATURE.
         */
        public static Property fromValue(byte value) {
            Property item = MAP.get(value);
            return item == null ? DEFAULT : item;
        }

        public byte value() {
            return mValue;
        }
    }

    public Property getProperty() {
        return Property.fromValue((byte) getByte(1));
    }

    @Override
    public boolean isSame(final Command other) {
        // The cast only runs once super.isSame has returned true.
        return super.isSame(other) && getProperty() == ((GetZoneProperties) other).getProperty();
    }

    protected GetZoneProperties(final Property property) {
        super(25);
        this.data = new byte[]{0x0C, property.value(), 0x00, 32, 32, 32, 32};
    }

    protected GetZoneProperties(Parcel in) {
        super(in);
    }
}
