/*
 * Holds the mutable state of one heating zone and derives a localized display name from it. That
 * state is its identity, kind, name, target temperatures, measured temperature and status flags.
 * Names fall back to string resources chosen by zone kind when no user name is set. Target
 * temperatures are integers in half-degree units, while the measured temperature is a float in
 * degrees. Every constructor overload funnels into the full constructor, which starts the zone in
 * the NORMAL state.
 */
package com.evtevia.elektrobockprotocol.model;

import android.content.Context;

import com.evtevia.elektrobockprotocol.R;
import com.evtevia.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class Zone {

    private static final String TAG = Zone.class.getName();

    /**
     * Returns null after logging an error when the type matches none of the four handled kinds.
     * Pumps and boilers share one fixed name each, ignoring the id.
     */
    public static String getDefaultName(Context context, Zone zone) {
        String name = null;
        switch (zone.type) {
            case SENSOR:
            case THERMOSTAT: {
                // The zero-based id is shown one-based and padded so numbers line up. Id 0 gives
                // the label, two spaces and "1"; id 9 gives one space and "10".
                name = context.getString(R.string.default_zone_name) + ((zone.id < 9) ? "  " : " ") + (zone.id + 1);
                break;
            }
            case PUMP: {
                name = context.getString(R.string.default_pump_name);
                break;
            }
            case BOILER: {
                name = context.getString(R.string.default_boiler_name);
                break;
            }
            default:
                Log.e(TAG, "getDefaultName(): unknown zone type:" + zone.type);
        }

        return name;
    }

    /**
     * A name that is null, empty or only whitespace, such as "  ", counts as unset and the default
     * is used. Any other name is returned as is, untrimmed.
     */
    public static String getDisplayName(Context context, Zone zone) {
        return (zone.name == null || zone.name.trim().isEmpty()) ? getDefaultName(context, zone) : zone.name;
    }

    /**
     * Wire codes for zone kinds. The codes are not contiguous: no constant has code 2.
     */
    public static enum Type {
        SENSOR(0),
        THERMOSTAT(1),
        PUMP(3),
        BOILER(4);

        public static final Type DEFAULT = SENSOR;

        private static final Map<Integer, Type> MAP;

        static {
            MAP = new HashMap<>();
            for (Type type : Type.values()) {
                MAP.put(type.mValue, type);
            }
        }

        /**
         * Unknown codes, including 2, map to DEFAULT (SENSOR) instead of failing, so an
         * unrecognized code turns the zone into a sensor.
         */
        public static Type fromValue(int value) {
            Type type = MAP.get(value);
            return type != null ? type : DEFAULT;
        }

        private int mValue;

        Type(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    /**
     * Unlike Type, State has no reverse lookup; its codes are only read out through value().
     */
    public static enum State {
        NORMAL(0),
        DELETED(1);

        private int mValue;

        State(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    public int id;
    public Type type;
    public String name;
    public boolean isEnabled;
    public boolean isPriority;
    /**
     * autoTemperature and manualTemperature are in half degrees, while currentTemperature below is
     * a float in whole degrees.
     */
    public int autoTemperature;
    public int manualTemperature;
    public boolean isAuto;
    public float currentTemperature;
    public boolean isTemperatureMeasured;
    public boolean isTemperatureError;
    public boolean isAttenuation;
    public boolean isSwitchedOutput;
    public boolean isHolidayMode;
    public State state;

    /**
     * Creates zone 0 of the default type with no name, so getDisplayName falls back to the default
     * name.
     */
    public Zone() {
        this(0, Type.DEFAULT, null);
    }

    public Zone(int id, Type type, String name) {
        // temperatures are stored in half degrees (40 = 20 °C)
        this(id, type, name, true, 40, 40, 0.0f, false);
    }

    /**
     * Fixes the remaining flags: priority on, automatic mode on and temperature marked as
     * measured. Temperature error, switched output and holiday mode are off. The full constructor
     * takes name before type.
     */
    public Zone(int id, Type type, String name, boolean isEnabled, int manualTemperature, int autoTemperature,
                float currentTemperature, boolean isAttenuation) {
        this(id, name, type, isEnabled, true, manualTemperature, autoTemperature, true, currentTemperature, true, false,
                false, isAttenuation, false);
    }

    /**
     * Copies every argument without validation. State is not a parameter and always starts as
     * NORMAL.
     */
    public Zone(int id, String name, Type type, boolean isEnabled, boolean isPriority, int manualTemperature,
                int autoTemperature, boolean isAuto, float currentTemperature, boolean isTemperatureMeasured,
                boolean isTemperatureError, boolean isSwitchedOutput, boolean isAttenuation, boolean isHolidayMode) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.isEnabled = isEnabled;
        this.isPriority = isPriority;
        this.manualTemperature = manualTemperature;
        this.autoTemperature = autoTemperature;
        this.isAuto = isAuto;
        this.currentTemperature = currentTemperature;
        this.isTemperatureMeasured = isTemperatureMeasured;
        this.isTemperatureError = isTemperatureError;
        this.isSwitchedOutput = isSwitchedOutput;
        this.isAttenuation = isAttenuation;
        this.isHolidayMode = isHolidayMode;
        this.state = State.NORMAL;
    }

    @Override
    public String toString() {
        // Half-degree values are scaled by 0.5 for display, so 45 prints as 22.5°C.
        // currentTemperature is printed unscaled.
        return "Zone {" +
                " id: " + id +
                ", type: " + type +
                ", name: '" + name + "'" +
                ", isEnabled: " + isEnabled +
                ", isPriority: " + isPriority +
                ", autoTemperature: " + (autoTemperature * 0.5f) + "°C" +
                ", manualTemperature: " + (manualTemperature * 0.5f) + "°C" +
                ", isAuto: " + isAuto +
                ", currentTemperature: " + currentTemperature + "°C" +
                ", isTemperatureMeasured: " + isTemperatureMeasured +
                ", isTemperatureError: " + isTemperatureError +
                ", isSwitchedOutput: " + isSwitchedOutput +
                ", isAttenuation: " + isAttenuation +
                ", isHolidayMode: " + isHolidayMode +
                " }";
    }
}
