package com.evtevia.elektrobockprotocol.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.evtevia.utils.Log;
import com.evtevia.utils.apache.commons.builder.EqualsBuilder;
import com.evtevia.utils.utils.MathUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Element implements Parcelable {

    private static final String TAG = "com.evtevia.elektrobockprotocol.model.Element";

    /**
     * Both lifetimes are in minutes, since isOutdated subtracts them from the MINUTE field.
     */
    public static final int ELEMENT_INFO_LIFETIME = 5;
    public static final int COMMUNICATION_ERROR_ELEMENT_INFO_LIFETIME = 1;

    public static final int MAX_NAME_LENGTH = 16;

    public enum Type {
        UNKNOWN(0),
        PH_PT32_WIFI(0x54),
        PH_HD20(0x48),
        PH_TS20(0x5A),
        PH_PKXX(0x54),
        PH_BHD(0x68),
        PH_WS03(0x57),
        PH_PTXX(0x53),
        PH_BSP(0x73),
        PH_BHT(0x6D),
        PH_BP1(0x31),
        PH_BP7(0x64),
        PH_ET7(0x63),
        PH_HT20(0x4D),
        PH_SB(0x4C);

        private int mValue;

        /**
         * Values are put in declaration order, so when two constants share a value the later one
         * wins. PH_PT32_WIFI and PH_PKXX both use 0x54, and fromValue(0x54) returns PH_PKXX.
         */
        private static final Map<Integer, Type> MAP = new HashMap<Integer, Type>();

        static {
            for (Type value: Type.values()) {
                MAP.put(value.mValue, value);
            }
        }

        /**
         * Unknown values map to UNKNOWN, which every has* method sends to its default branch.
         */
        public static Type fromValue(int value) {
            Type type = MAP.get(value);
            return type != null ? type : UNKNOWN;
        }

        public int value() {
            return mValue;
        }

        Type(int value) {
            mValue = value;
        }
    };

    public enum State {
        NORMAL(0),
        DELETED(1);

        private int mValue;

        public int value() {
            return mValue;
        }

        State(int value) {
            mValue = value;
        }
    }

    public enum Mode {
        MANUAL(0),
        AUTO(1),
        AUTO_TEMPORARY_MANUAL(2);

        private int mValue;

        private static final Map<Integer, Mode> MAP = new HashMap<Integer, Mode>();

        static {
            for (Mode value: Mode.values()) {
                MAP.put(value.mValue, value);
            }
        }

        /**
         * Unknown values fall back to MANUAL rather than failing.
         */
        public static Mode fromValue(int value) {
            Mode mode = MAP.get(value);
            return mode != null ? mode : MANUAL;
        }

        public int value() {
            return mValue;
        }

        Mode(int value) {
            mValue = value;
        }
    };

    /**
     * These limits are paired with Max, and no method of this class applies them.
     */
    public static class Min {

        public static final int TEMPERATURE_CHANGE_TIME = 0;

        public static final int VALVE_POSITION = 0;

    }

    public static class Max {

        public static final int TEMPERATURE_CHANGE_TIME = 47;

        public static final int VALVE_POSITION = 100;

    }

    public enum SortBy {
        NAME(0),
        TYPE(1),
        GROUP(2);

        public static final SortBy DEFAULT = NAME;

        private static final Map<Integer, SortBy> MAP = new HashMap<Integer, SortBy>();

        static {
            for (SortBy value: SortBy.values()) {
                MAP.put(value.mValue, value);
            }
        }

        /**
         * Unknown values fall back to DEFAULT, which is NAME.
         */
        public static SortBy fromValue(int value) {
            SortBy sortBy = MAP.get(value);
            return sortBy != null ? sortBy : SortBy.DEFAULT;
        }

        public int value() {
            return mValue;
        }

        SortBy(int value) {
            mValue = value;
        }

        private int mValue;
    }

    public final Type type;
    public final int id;
    public String name;
    public int group;
    public int icon;
    public int program;
    public int autoTemperature;
    public int manualTemperature;
    public int pwhTemperature;
    public float currentTemperature;
    public int position;
    public Mode mode;
    public boolean enabled;
    public boolean priority;
    public boolean _new;
    public boolean independent;
    public boolean switchedOutput;
    public boolean lowBattery;
    public boolean communicationError;
    public boolean holiday;
    public boolean window;
    public boolean cooling;
    public boolean dirty;
    public boolean localDirty;

    public boolean loading;
    public boolean heating;
    public TemporaryCentralAttenuation centralAttenuation;

    public Calendar timestamp;
    public Calendar valueTimestamp;

    public State state;

    public Element(Type type, int id) {
        this.type = type;
        this.id = id;

        mode = Mode.AUTO;
        enabled = true;
        priority = true;
        // A new element starts with a communication error and an epoch timestamp. It therefore
        // counts as outdated at once, under the shorter 1-minute lifetime, until received data
        // sets these fields.
        communicationError = true;
        centralAttenuation = new TemporaryCentralAttenuation(false, -1, TemporaryCentralAttenuation.Mode.ALL, 0, 0, 0);
        timestamp = Calendar.getInstance();
        timestamp.setTimeInMillis(0);
        valueTimestamp = Calendar.getInstance();
        valueTimestamp.setTimeInMillis(0);
        state = State.NORMAL;
    }

    /**
     * Copies field by field. centralAttenuation and both Calendar objects end up as shared
     * references, so changing one of them in place also changes the source element.
     */
    public Element(Element element) {
        type = element.type;
        id = element.id;
        name = element.name;
        group = element.group;
        icon = element.icon;
        program = element.program;
        autoTemperature = element.autoTemperature;
        manualTemperature = element.manualTemperature;
        pwhTemperature = element.pwhTemperature;
        currentTemperature = element.currentTemperature;
        position = element.position;
        mode = element.mode;
        enabled = element.enabled;
        priority = element.priority;
        _new = element._new;
        independent = element.independent;
        switchedOutput = element.switchedOutput;
        lowBattery = element.lowBattery;
        communicationError = element.communicationError;
        holiday = element.holiday;
        window = element.window;
        cooling = element.cooling;
        dirty = element.dirty;
        localDirty = element.localDirty;
        loading = element.loading;
        heating = element.heating;
        centralAttenuation = element.centralAttenuation;
        timestamp = element.timestamp;
        valueTimestamp = element.valueTimestamp;
        state = element.state;
    }

    /**
     * AUTO_TEMPORARY_MANUAL reads autoTemperature, matching where setTemperature stores the value
     * in that mode. No Mode constant reaches the default branch, and a null mode throws before the
     * switch.
     */
    public int getTemperature() {
        int temperature;
        switch (mode) {
            case AUTO:
            case AUTO_TEMPORARY_MANUAL: {
                temperature = autoTemperature;
                break;
            }
            case MANUAL: {
                temperature = manualTemperature;
                break;
            }
            default: {
                temperature = 0;
                Log.e(TAG, "getTemperature(): invalid element mode: " + mode);
                break;
            }
        }

        return temperature;
    }

    /**
     * Temperatures are stored in half-degree steps, as toString prints them times 0.5. The clamp
     * to 4..78 therefore keeps them within 2.0 to 39.0 °C; for example, 90 becomes 78 and 1
     * becomes 4.
     */
    public void setTemperature(int temperature, UnitType unit) {
        temperature = MathUtils.clamp(temperature, 4, 78);

        if (hasMode(type, unit)) {
            switch (mode) {
                case AUTO:
                case AUTO_TEMPORARY_MANUAL: {
                    autoTemperature = temperature;
                    // Setting a temperature on an automatic element moves it to the temporary
                    // manual mode, while the value itself is still kept in autoTemperature.
                    mode = Mode.AUTO_TEMPORARY_MANUAL;
                    break;
                }
                case MANUAL: {
                    manualTemperature = temperature;
                    break;
                }
                default: {
                    Log.e(TAG, "setTemperature(): invalid element mode: " + mode);
                    break;
                }
            }
        } else {
            // Without mode support both fields get the value, so getTemperature returns it
            // whatever mode is set.
            autoTemperature = temperature;
            manualTemperature = temperature;
        }

        // Records when the value was changed locally, and isValueOutdated measures program changes
        // from this time. A new Calendar is assigned here rather than the old one being changed,
        // so copies that share the old instance are unaffected.
        valueTimestamp = Calendar.getInstance();
    }

    /**
     * Returns true when timestamp is strictly before now minus the lifetime in minutes. The
     * lifetime is 5 minutes normally and 1 minute while communicationError is set. The lenient
     * Calendar rolls a negative minute into the previous hour, so 10:02 minus 5 gives 9:57.
     */
    public boolean isOutdated() {
        Calendar calendar = Calendar.getInstance();

        if (communicationError) {
            calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - COMMUNICATION_ERROR_ELEMENT_INFO_LIFETIME);
        } else {
            calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - ELEMENT_INFO_LIFETIME);
        }

        return timestamp.before(calendar);
    }

    /**
     * A locally set value counts as outdated once the program has passed a change point since
     * valueTimestamp. That is detected when the next change seen from now differs from the next
     * change seen from valueTimestamp. If either lookup yields no change, the value is treated as
     * current.
     */
    public boolean isValueOutdated(Program program) {
        boolean outdated;
        switch (program.type) {
            case SWITCHED_OUTPUT: {
                SwitchedOutputProgram switchedOutputProgram = (SwitchedOutputProgram) program;

                outdated = false;

                Calendar now = Calendar.getInstance();
                Pair<Calendar, Object> nextChange = switchedOutputProgram.getNextChange(now);
                Pair<Calendar, Object> elementTimestampNextChange;
                if (nextChange != null && nextChange.first != null) {
                    elementTimestampNextChange = switchedOutputProgram.getNextChange(valueTimestamp);
                    if (elementTimestampNextChange != null && elementTimestampNextChange.first != null) {
                        outdated = !nextChange.first.equals(elementTimestampNextChange.first);
                    }
                }

                break;
            }
            case TEMPERATURE: {
                TemperatureProgram temperatureProgram = (TemperatureProgram) program;

                outdated = false;

                Calendar now = Calendar.getInstance();
                Pair<Calendar, Object> nextChange = temperatureProgram.getNextChange(now);
                Pair<Calendar, Object> elementTimestampNextChange;
                if (nextChange != null && nextChange.first != null) {
                    elementTimestampNextChange = temperatureProgram.getNextChange(valueTimestamp);
                    if (elementTimestampNextChange != null && elementTimestampNextChange.first != null) {
                        outdated = !nextChange.first.equals(elementTimestampNextChange.first);
                    }
                }

                break;
            }
            case PWH: {
                // A PWH program is rejected with an exception instead of yielding false.
                throw new UnsupportedOperationException("PWH program cannot be assigned to element");
            }
            default: {
                Log.e(TAG, "isValueOutdated(): unsupported program type: " + type);
                outdated = false;
                break;
            }
        }

        return outdated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written as its ordinal so that PH_PT32_WIFI and PH_PKXX, which share a
        // protocol value, stay distinct. The reading constructor indexes Type.values() with it, so
        // reordering or inserting Type constants changes what an existing parcel decodes to.
        dest.writeInt(type.ordinal());
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(group);
        dest.writeInt(icon);
        dest.writeInt(program);
        dest.writeInt(autoTemperature);
        dest.writeInt(manualTemperature);
        dest.writeInt(pwhTemperature);
        dest.writeFloat(currentTemperature);
        dest.writeInt(position);
        // Mode is written by value and read back through fromValue, so unlike Type it does not
        // depend on constant order. An unknown value reads back as MANUAL.
        dest.writeInt(mode.value());
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(priority ? 1 : 0);
        dest.writeInt(_new ? 1 : 0);
        dest.writeInt(independent ? 1 : 0);
        dest.writeInt(switchedOutput ? 1 : 0);
        dest.writeInt(lowBattery ? 1 : 0);
        dest.writeInt(communicationError ? 1 : 0);
        dest.writeInt(holiday ? 1 : 0);
        dest.writeInt(window ? 1 : 0);
        dest.writeInt(cooling ? 1 : 0);
        dest.writeInt(dirty ? 1 : 0);
        dest.writeInt(localDirty ? 1 : 0);
        dest.writeInt(loading ? 1 : 0);
        dest.writeInt(heating ? 1 : 0);
        dest.writeSerializable(centralAttenuation);
        dest.writeSerializable(timestamp);
        dest.writeSerializable(valueTimestamp);
        dest.writeSerializable(state);
    }

    @Override
    public String toString() {
        return "Element { " +
                "type: " + type +
                ", id: " + id +
                ", name: '" + name + '\'' +
                ", group: " + group +
                ", program: " + program +
                ", autoTemperature: " + autoTemperature * 0.5F + "°C" +
                ", manualTemperature: " + manualTemperature * 0.5F + "°C" +
                ", pwhTemperature: " + pwhTemperature * 0.5F + "°C" +
                ", currentTemperature: " + currentTemperature + "°C" +
                ", position: " + position +
                ", mode: " + mode +
                ", enabled: " + enabled +
                ", priority: " + priority +
                ", new: " + _new +
                ", independent: " + independent +
                ", cooling: " + cooling +
                ", switchedOutput: " + switchedOutput +
                ", lowBattery: " + lowBattery +
                ", communicationError: " + communicationError +
                ", holiday: " + holiday +
                ", window: " + window +
                ", loading: " + loading +
                ", heating: " + heating +
                ", centralAttenuation: " + centralAttenuation +
                ", timestamp: " + Log.toString(timestamp) +
                ", valueTimestamp: " + Log.toString(valueTimestamp) +
                ", isOutdated: " + isOutdated() +
                " }";
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        // Also returns false for a null argument.
        if (!(obj instanceof Element)) {
            result = false;
        } else if (obj == this) {
            result = true;
        } else {
            Element e = (Element) obj;

            // Every field takes part, including the dirty flags and both timestamps. Two copies of
            // the same device therefore stop being equal as soon as any of these differs.
            result = new EqualsBuilder()

                    .append(type, e.type)
                    .append(id, e.id)
                    .append(name, e.name)
                    .append(group, e.group)
                    .append(icon, e.icon)
                    .append(program, e.program)
                    .append(autoTemperature, e.autoTemperature)
                    .append(manualTemperature, e.manualTemperature)
                    .append(pwhTemperature, e.pwhTemperature)
                    .append(currentTemperature, e.currentTemperature)
                    .append(position, e.position)
                    .append(mode, e.mode)
                    .append(enabled, e.enabled)
                    .append(priority, e.priority)
                    .append(_new, e._new)
                    .append(independent, e.independent)
                    .append(switchedOutput, e.switchedOutput)
                    .append(lowBattery, e.lowBattery)
                    .append(communicationError, e.communicationError)
                    .append(holiday, e.holiday)
                    .append(window, e.window)
                    .append(cooling, e.cooling)
                    .append(dirty, e.dirty)
                    .append(localDirty, e.localDirty)
                    .append(loading, e.loading)
                    .append(heating, e.heating)
                    .append(centralAttenuation, e.centralAttenuation)
                    .append(timestamp, e.timestamp)
                    .append(valueTimestamp, e.valueTimestamp)
                    .append(state, e.state)

                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Only type and id feed the hash. This stays consistent with equals, which compares both,
        // and keeps the hash stable while the mutable fields change.
        return type.hashCode() * 31 + id;
    }

    /**
     * For PH_PKXX the answer depends on the unit, so unitType must not be null for that type.
     * UNKNOWN reaches the default branch and yields false with a warning.
     */
    public static boolean isHotWater(Type type, UnitType unitType) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT: {
                result = true;
                break;
            }
            case PH_PKXX: {
                result = unitType.isMinus();
                break;
            }
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_SB:
            case PH_PT32_WIFI:
            case PH_WS03:
            case PH_PTXX:
            case PH_BSP:
            case PH_TS20: {
                result = false;
                break;
            }
            default: {
                result = false;
                Log.w(TAG, "isHotWater(): not sure if element " + type + " is hot water element");
                break;
            }
        }

        return result;
    }

    /**
     * Every known type is listed, so only UNKNOWN reaches the default branch, which yields true.
     */
    public static boolean hasGroup(Type type) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_WS03:
            case PH_PTXX:
            case PH_BSP:
            case PH_TS20: {
                result = true;
                break;
            }
            case PH_SB:
            case PH_PKXX:
            case PH_PT32_WIFI: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasGroup(): not sure if element " + type + " supports group setting");
                break;
            }
        }

        return result;
    }

    /**
     * PH_PTXX is not listed, so it reaches the default branch and yields true with a warning. For
     * PH_PKXX a minus or OpenTherm unit enables programs.
     */
    public static boolean hasProgram(Type type, UnitType unitType) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:

            case PH_PT32_WIFI:
            case PH_WS03:
            case PH_BSP:
            case PH_TS20: {
                result = true;
                break;
            }
            case PH_PKXX: {
                result = unitType.isMinus() || unitType.isOpenTherm();
                break;
            }
            case PH_SB: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasProgram(): not sure if element " + type + " supports program setting");
                break;
            }
        }

        return result;
    }

    /**
     * PH_PTXX is not listed and takes the default branch (true, with a warning). PH_PKXX follows
     * the same unit rule as hasProgram.
     */
    public static boolean hasTemperature(Type type, UnitType unitType) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_PT32_WIFI:
            case PH_BSP:
            case PH_TS20:
            case PH_SB: {
                result = true;
                break;
            }
            case PH_PKXX: {
                result = unitType.isMinus() || unitType.isOpenTherm();
                break;
            }
            case PH_WS03: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasTemperature(): not sure if element " + type + " supports setting temperature");
                break;
            }
        }

        return result;
    }

    /**
     * Unlike most has* methods here, only PH_PKXX can be true, and only on an OpenTherm unit. The
     * default for UNKNOWN is still true.
     */
    public static boolean hasPwhTemperature(Type type, UnitType unitType) {
        boolean result;
        switch (type) {
            case PH_PKXX: {
                result = unitType.isOpenTherm();
                break;
            }

            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_PT32_WIFI:
            case PH_WS03:
            case PH_PTXX:
            case PH_BSP:
            case PH_SB:
            case PH_TS20: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasPwhTemperature(): not sure if element " + type + " has PWH temperature");
                break;
            }
        }

        return result;
    }

    /**
     * Only PH_SB has a change time. UNKNOWN also yields true through the default branch.
     */
    public static boolean hasTemperatureChangeTime(Type type) {
        boolean result;
        switch (type) {
            case PH_SB: {
                result = true;
                break;
            }

            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_PKXX:
            case PH_PT32_WIFI:
            case PH_WS03:
            case PH_PTXX:
            case PH_BSP:
            case PH_TS20: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasTemperatureChangeTime(): not sure if element " + type + " has temperature change time");
                break;
            }
        }

        return result;
    }

    /**
     * For PH_PKXX the indicator exists only on a minus unit without OpenTherm. PH_PTXX is not
     * listed and takes the default branch, yielding true.
     */
    public static boolean hasCurrentTemperature(Type type, UnitType unitType) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_PT32_WIFI:
            case PH_BSP:
            case PH_TS20: {
                result = true;
                break;
            }
            case PH_PKXX: {
                result = unitType.isMinus() && !unitType.isOpenTherm();
                break;
            }
            case PH_WS03:
            case PH_SB: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasCurrentTemperature(): not sure if element " + type + " has current temperature indicator");
                break;
            }
        }

        return result;
    }

    /**
     * Every known type is listed, so the default branch is reached only by UNKNOWN.
     */
    public static boolean hasOutputSwitch(Type type) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_PTXX:
            case PH_BSP:
            case PH_SB: {
                result = false;
                break;
            }
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_PT32_WIFI:
            case PH_WS03:
            case PH_PKXX:
            case PH_TS20: {
                result = true;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasOutputSwitch(): not sure if element " + type + " has valve position indicator");
                break;
            }
        }

        return result;
    }

    /**
     * PH_PTXX is not listed here, so it reaches the default branch and yields true with a warning.
     */
    public static boolean hasValvePosition(Type type) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BSP: {
                result = true;
                break;
            }
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_PT32_WIFI:
            case PH_WS03:
            case PH_PKXX:
            case PH_TS20:
            case PH_SB: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasValvePosition(): not sure if element " + type + " has valve position indicator");
                break;
            }
        }

        return result;
    }

    /**
     * PH_PTXX is not listed and takes the default branch (true). PH_BHT is excluded here although
     * most of its siblings allow it.
     */
    public static boolean hasEnabled(Type type, UnitType unitType) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_WS03:
            case PH_BSP:
            case PH_TS20: {
                result = true;
                break;
            }
            case PH_PKXX: {
                result = unitType.isMinus() || unitType.isOpenTherm();
                break;
            }
            case PH_BHT:
            case PH_PT32_WIFI:
            case PH_SB: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasEnabled(): not sure if element " + type + " supports setting enabled/disabled state");
                break;
            }
        }

        return result;
    }

    /**
     * Must agree with setTemperature, which uses this check to decide between mode-based storage
     * and setting both fields. PH_PTXX takes the default branch and yields true.
     */
    public static boolean hasMode(Type type, UnitType unitType) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:

            case PH_PT32_WIFI:
            case PH_WS03:
            case PH_BSP:
            case PH_TS20: {
                result = true;
                break;
            }
            case PH_PKXX: {
                result = unitType.isMinus() || unitType.isOpenTherm();
                break;
            }
            case PH_SB: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasMode(): not sure if element " + type + " supports setting automatic/manual mode");
                break;
            }
        }

        return result;
    }

    /**
     * unitType is checked before the type, so it must be non-null for every type. A unit with
     * isMinus() disables priority for all elements.
     */
    public static boolean hasPriority(Type type, UnitType unitType) {
        boolean result;

        if (unitType.isMinus()) {
            result = false;
        } else {
            switch (type) {
                case PH_HD20:
                case PH_HT20:
                case PH_BHD:
                case PH_BHT:
                case PH_PTXX:
                case PH_BP1:
                case PH_BP7: {
                    result = true;
                    break;
                }
                case PH_BSP:
                case PH_PT32_WIFI:
                case PH_WS03:
                case PH_TS20:
                case PH_ET7:
                case PH_PKXX:
                case PH_SB: {
                    result = false;
                    break;
                }
                default: {
                    result = true;
                    Log.w(TAG, "hasEnabled(): not sure if element " + type + " supports setting priority mode");
                    break;
                }
            }
        }

        return result;
    }

    /**
     * PH_PTXX is not listed and takes the default branch, yielding true with a warning.
     */
    public static boolean hasIndependent(Type type) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7: {
                result = true;
                break;
            }
            case PH_PKXX:
            case PH_BSP:
            case PH_PT32_WIFI:
            case PH_WS03:
            case PH_TS20:
            case PH_SB: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasMode(): not sure if element " + type + " supports setting independent mode");
                break;
            }
        }

        return result;
    }

    /**
     * Only PH_PKXX and PH_PT32_WIFI yield true, and UNKNOWN falls back to false.
     */
    public static boolean hasTurnOnTime(Type type) {
        boolean result;
        switch (type) {
            case PH_PKXX:
            case PH_PT32_WIFI: {
                result = true;
                break;
            }
            case PH_BSP:
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_WS03:
            case PH_PTXX:
            case PH_TS20:
            case PH_SB: {
                result = false;
                break;
            }
            default: {
                result = false;
                Log.w(TAG, "hasTurnOnTime(): not sure if element " + type + " displays boiler turn on time");
                break;
            }
        }

        return result;
    }

    /**
     * Only PH_PT32_WIFI and PH_SB yield true, and UNKNOWN falls back to false.
     */
    public static boolean hasCentralAttenuation(Type type) {
        boolean result;
        switch (type) {
            case PH_PT32_WIFI:
            case PH_SB: {
                result = true;
                break;
            }
            case PH_BSP:
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_WS03:
            case PH_PTXX:
            case PH_TS20:
            case PH_PKXX: {
                result = false;
                break;
            }
            default: {
                result = false;
                Log.w(TAG, "hasCentralAttenuation(): not sure if element " + type + " displays central attenuation remaining time");
                break;
            }
        }

        return result;
    }

    /**
     * Only PH_PKXX on an OpenTherm unit yields true.
     */
    public static boolean hasOpenThermInfo(Type type, UnitType unitType) {
        boolean result;
        switch (type) {
            case PH_PKXX: {
                result = unitType.isOpenTherm();
                break;
            }
            case PH_BSP:
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_WS03:
            case PH_PTXX:
            case PH_TS20:
            case PH_PT32_WIFI:
            case PH_SB: {
                result = false;
                break;
            }
            default: {
                result = false;
                Log.w(TAG, "hasOpenThermInfo(): not sure if element " + type + " displays OpenTherm info");
                break;
            }
        }

        return result;
    }

    /**
     * PH_PTXX is not listed and takes the default branch, yielding true with a warning.
     */
    public static boolean hasCommunicationError(Type type) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_WS03:
            case PH_BSP:
            case PH_TS20:
            case PH_PKXX: {
                result = true;
                break;
            }
            case PH_PT32_WIFI:
            case PH_SB: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasMode(): not sure if element " + type + " has indication of communication error");
                break;
            }
        }

        return result;
    }

    /**
     * Every known type is listed, so only UNKNOWN reaches the default branch.
     */
    public static boolean hasBattery(Type type) {
        boolean result;
        switch (type) {
            case PH_HD20:
            case PH_BHD:
            case PH_BHT:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:
            case PH_PTXX:
            case PH_BSP:
            case PH_SB: {
                result = true;
                break;
            }
            case PH_HT20:
            case PH_WS03:
            case PH_TS20:
            case PH_PT32_WIFI:
            case PH_PKXX: {
                result = false;
                break;
            }
            default: {
                result = true;
                Log.w(TAG, "hasMode(): not sure if element " + type + " has indication of low battery state");
                break;
            }
        }

        return result;
    }

    /**
     * Only PH_WS03 uses switched-output programs. Every other type, including UNKNOWN, uses
     * temperature programs, which matches the two program kinds isValueOutdated accepts.
     */
    public static Program.Type getProgramType(Type type) {
        Program.Type result;

        switch (type) {
            case PH_HD20:
            case PH_HT20:
            case PH_BHD:
            case PH_BHT:
            case PH_PTXX:
            case PH_BSP:
            case PH_BP1:
            case PH_BP7:
            case PH_ET7:

            case PH_PT32_WIFI:
            case PH_PKXX:
            case PH_SB:
            case PH_TS20: {
                result = Program.Type.TEMPERATURE;
                break;
            }
            case PH_WS03: {
                result = Program.Type.SWITCHED_OUTPUT;
                break;
            }
            default: {
                result = Program.Type.TEMPERATURE;
                Log.w(TAG, "getProgramType(): not sure if element " + type + " has temperature programs");
                break;
            }
        }

        return result;
    }

    public static final Creator<Element> CREATOR = new Creator<Element>() {
        @Override
        public Element createFromParcel(Parcel source) {
            return new Element(source);
        }

        @Override
        public Element[] newArray(int size) {
            return new Element[size];
        }
    };

    /**
     * Reads every field in exactly the order writeToParcel writes them. A field that is added,
     * removed or moved must be changed in both places together, or every later field is read from
     * the wrong slot.
     */
    private Element(Parcel parcel) {
        // Uses the ordinal, not fromValue, because the protocol value is ambiguous for 0x54.
        type = Type.values()[parcel.readInt()];
        id = parcel.readInt();
        name = parcel.readString();
        group = parcel.readInt();
        icon = parcel.readInt();
        program = parcel.readInt();
        autoTemperature = parcel.readInt();
        manualTemperature = parcel.readInt();
        pwhTemperature = parcel.readInt();
        currentTemperature = parcel.readFloat();
        position = parcel.readInt();
        mode = Mode.fromValue(parcel.readInt());
        enabled = parcel.readInt() != 0;
        priority = parcel.readInt() != 0;
        _new = parcel.readInt() != 0;
        independent = parcel.readInt() != 0;
        switchedOutput = parcel.readInt() != 0;
        lowBattery = parcel.readInt() != 0;
        communicationError = parcel.readInt() != 0;
        holiday = parcel.readInt() != 0;
        window = parcel.readInt() != 0;
        cooling = parcel.readInt() != 0;
        dirty = parcel.readInt() != 0;
        localDirty = parcel.readInt() != 0;
        loading = parcel.readInt() != 0;
        heating = parcel.readInt() != 0;
        // The casts must match the Serializable objects writeToParcel wrote in these four slots.
        centralAttenuation = (TemporaryCentralAttenuation) parcel.readSerializable();
        timestamp = (Calendar) parcel.readSerializable();
        valueTimestamp = (Calendar) parcel.readSerializable();
        state = (State) parcel.readSerializable();
    }
}
