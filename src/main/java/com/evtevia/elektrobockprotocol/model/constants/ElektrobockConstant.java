/*
 * Registry of device settings. Each enum entry wraps one Constant that createConstant builds from
 * a Type, a protocol id, a default value and read, write and virtual flags. The static block then
 * indexes those Constants by id, so fromId can map a protocol id such as "HS" back to its entry.
 * Virtual entries name a parentId that points at another entry's id: DZK points at DZ, and RD, RM
 * and RR point at Rx. Non-virtual entries use their own id as parent. Default, Min and Max hold
 * numeric values alongside the entries.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import com.evtevia.elektrobockprotocol.model.HolidayMode;
import com.evtevia.elektrobockprotocol.model.PasswordType;
import com.evtevia.elektrobockprotocol.model.RegulationMode;
import com.evtevia.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Elektrobock constants, values, get/set commands and default values
 */

public enum ElektrobockConstant {

    /**
     * Arguments run type, id, default, read, write, virtual; the password entry is flagged
     * writable but not readable.
     */
    PASSWORD(Type.PASSWORD, "PW", "elbock", false, true, false),
    MIN_TEMPERATURE(Type.INT, "MI", Default.MIN_TEMPERATURE, true, true, false),
    MAX_TEMPERATURE(Type.INT, "MX", Default.MAX_TEMPERATURE, true, true, false),
    HYSTERESIS_MINIMUM_ON_TIME(Type.INT, "HM", 5, true, true, false),
    HYSTERESIS_VALUE(Type.INT, "HS", 5, true, true, false),
    PI_REGULATION_INTERVAL(Type.INT, "PI", Default.PI_REGULATION_INTERVAL, true, true, false),
    PI_REGULATION_MINIMUM_ON_TIME(Type.INT, "PM", 5, true, true, false),
    PI_REGULATION_PROPORTIONALITY_BAND(Type.INT, "PP", Default.PI_REGULATION_PROPORTIONALITY_BAND, true, true, false),
    REGULATION_MODE(Type.REGULATION_MODE, "PZ", RegulationMode.DEFAULT, true, true, false),

    HOLIDAY_MODE(Type.HOLIDAY_MODE, "DZ", new HolidayMode(), true, true, false),
    /**
     * Virtual entry with its own id DZK whose parentId DZ ties it to HOLIDAY_MODE; it shares the
     * same Type and so the same HolidayModeConstant behaviour.
     */
    COLLISION_HOLIDAY_MODE(Type.HOLIDAY_MODE, "DZK", new HolidayMode(), true, true, true, "DZ"),

    /**
     * Rx holds the combined maintenance date with no default; the three virtual int entries below
     * carry day, month and year and all name Rx as their parent.
     */
    MAINTENANCE_DATE(Type.MAINTENANCE_DATE, "Rx", null, true, true, false),
    /**
     * A null default means IntConstant.valueFromString returns null when the text cannot be
     * parsed.
     */
    MAINTENANCE_DAY(Type.INT, "RD", null, true, true, true, "Rx"),
    MAINTENANCE_MONTH(Type.INT, "RM", null, true, true, true, "Rx"),
    MAINTENANCE_YEAR(Type.INT, "RR", null, true, true, true, "Rx"),
    ;

    /**
     * Selects which Constant subclass createConstant builds; a value with no matching case there
     * leaves the entry's mValue null.
     */
    public enum Type {
        STRING, INT,
        LONG, BOOLEAN, CHAR, PASSWORD, ADDRESS, UNIT_MODEL,
        REGULATION_TYPE, REGULATION_MODE, HOLIDAY_MODE, SUMMER_MODE,
        MAINTENANCE_DATE, FIRMWARE_VERSION, SERVICE_PASSWORD,
        UNIT_TYPE, ODD_EVEN_MODE_PH, GSM_REPLY_MODE, HEATING_ELEMENT,
        CENTRAL_ATTENUATION, TEMPORARY_CENTRAL_ATTENUATION, CENTRAL_TURN_OFF,
        BOILER_TURN_ON_TIME, OPEN_THERM_INFO, BOILER_TYPE, INSULATION_QUALITY,
        THERMOSTAT_MODEL, DEVICE_LANGUAGE, ODD_EVEN_MODE_PT32, COOLING_MODE,
    }

    /**
     * Values referenced by some entries above, e.g. MIN_TEMPERATURE 4 and MAX_TEMPERATURE 78;
     * entries given literal defaults do not read from here.
     */
    public static class Default {
        public static final int MIN_TEMPERATURE = 4;
        public static final int MAX_TEMPERATURE = 78;
        public static final int HYSTERESIS_MINIMUM_ON_TIME = 3;
        public static final int HYSTERESIS_VALUE = 0;
        public static final int PI_REGULATION_INTERVAL = 5;
        public static final int PI_REGULATION_MINIMUM_ON_TIME = 1;
        public static final int PI_REGULATION_PROPORTIONALITY_BAND = 5;
        public static RegulationMode REGULATION_MODE = RegulationMode.DEFAULT;
    }

    /**
     * Lower values paired field by field with Max, e.g. PI interval from 5 to 20 and
     * proportionality band from 5 to 30.
     */
    public static class Min {
        public static final int HYSTERESIS_MINIMUM_ON_TIME = 1;
        public static final int HYSTERESIS_VALUE = 0;
        public static final int PI_REGULATION_INTERVAL = 5;
        public static final int PI_REGULATION_MINIMUM_ON_TIME = 1;
        public static final int PI_REGULATION_PROPORTIONALITY_BAND = 5;
    }

    public static class Max {
        public static final int HYSTERESIS_MINIMUM_ON_TIME = 5;
        public static final int HYSTERESIS_VALUE = 15;
        public static final int PI_REGULATION_INTERVAL = 20;
        public static final int PI_REGULATION_MINIMUM_ON_TIME = 15;
        public static final int PI_REGULATION_PROPORTIONALITY_BAND = 30;
    }

    private static final String TAG = ElektrobockConstant.class.getName();

    /**
     * Index from protocol id to entry, filled once in the static block below and afterwards only
     * read through fromId.
     */
    private static final Map<String, ElektrobockConstant> MAP = new HashMap<>();

    static {
        // Enum constants are constructed before this block runs, so values() already returns every
        // entry with its mValue set or left null.
        for(ElektrobockConstant constant : values()) {
            // constants of unsupported types have no value and are skipped
            if(constant.mValue != null) {
                MAP.put(constant.mValue.id, constant);
            }
        }
    }

    public static ElektrobockConstant fromId(String id) {
        // Returns null for unknown ids, including the id of any entry whose Constant was never
        // built.
        return  !MAP.containsKey(id) ? null : MAP.get(id);
    }

    /**
     * Maps each Type to one Constant subclass and forwards the arguments unchanged; PASSWORD and
     * SERVICE_PASSWORD both build PasswordConstant and differ only in the PasswordType passed.
     */
    public static Constant createConstant(Type type, String id, Object defaultValue,
            boolean read, boolean write, boolean virtual, String parentId) {
        switch (type) {
            case STRING:
                return new StringConstant(id, defaultValue, read, write, virtual, parentId);
            case INT:
                return new IntConstant(id, defaultValue, read, write, virtual, parentId);
            case LONG:
                return new LongConstant(id, defaultValue, read, write, virtual, parentId);
            case BOOLEAN:
                return new BooleanConstant(id, defaultValue, read, write, virtual, parentId);
            case CHAR:
                return new CharConstant(id, defaultValue, read, write, virtual, parentId);
            case PASSWORD:
                return new PasswordConstant(id, PasswordType.ACCESS, defaultValue, read, write, virtual, parentId);
            case ADDRESS:
                return new AddressConstant(id, defaultValue, read, write, virtual, parentId);
            case UNIT_MODEL:
                return new UnitModelConstant(id, defaultValue, read, write, virtual, parentId);
            case REGULATION_TYPE:
                return new RegulationTypeConstant(id, defaultValue, read, write, virtual, parentId);
            case REGULATION_MODE:
                return new RegulationModeConstant(id, defaultValue, read, write, virtual, parentId);
            case HOLIDAY_MODE:
                return new HolidayModeConstant(id, defaultValue, read, write, virtual, parentId);
            case SUMMER_MODE:
                return new SummerModeConstant(id, defaultValue, read, write, virtual, parentId);
            case MAINTENANCE_DATE:
                return new MaintenanceDateConstant(id, defaultValue, read, write, virtual, parentId);
            case FIRMWARE_VERSION:
                return new FirmwareVersionConstant(id, defaultValue, read, write, virtual, parentId);
            case SERVICE_PASSWORD:
                return new PasswordConstant(id, PasswordType.SERVICE, defaultValue,
                    read, write, virtual, parentId);
            case UNIT_TYPE:
                return new UnitTypeConstant(id, defaultValue, read, write, virtual, parentId);
            case ODD_EVEN_MODE_PH:
                return new OddEvenModePHConstant(id, defaultValue, read, write, virtual, parentId);
            case GSM_REPLY_MODE:
                return new GsmReplyModeConstant(id, defaultValue, read, write, virtual, parentId);
            case HEATING_ELEMENT:
                return new HeatingElementConstant(id, defaultValue, read, write, virtual, parentId);
            case CENTRAL_ATTENUATION:
                return new CentralAttenuationConstant(id, defaultValue, read, write, virtual, parentId);
            case TEMPORARY_CENTRAL_ATTENUATION:
                return new TemporaryCentralAttenuationConstant(id, defaultValue, read, write, virtual, parentId);
            case CENTRAL_TURN_OFF:
                return new CentralTurnOffConstant(id, defaultValue, read, write, virtual, parentId);
            case BOILER_TURN_ON_TIME:
                return new BoilerTurnOnTimeConstant(id, defaultValue, read, write, virtual, parentId);
            case OPEN_THERM_INFO:
                return new OpenThermInfoConstant(id, defaultValue, read, write, virtual, parentId);
            case BOILER_TYPE:
                return new BoilerTypeConstant(id, defaultValue, read, write, virtual, parentId);
            case INSULATION_QUALITY:
                return new InsulationQualityConstant(id, defaultValue, read, write, virtual, parentId);
            case THERMOSTAT_MODEL:
                return new ThermostatModelConstant(id, defaultValue, read, write, virtual, parentId);
            case DEVICE_LANGUAGE:
                return new DeviceLanguageConstant(id, defaultValue, read, write, virtual, parentId);
            case ODD_EVEN_MODE_PT32:
                return new OddEvenModePT32Constant(id, defaultValue, read, write, virtual, parentId);
            case COOLING_MODE:
                return new CoolingModeConstant(id, defaultValue, read, write, virtual, parentId);
            default:
                // Reached only for a Type with no case above; the entry then stores null, which
                // the static index skips and toString prints as "null".
                Log.e(TAG, "ElektrobockConstant(): unsupported constant type: " + type);
                return  null;
        }
    }

    /**
     * One Constant per enum entry, created once in the constructor and shared by every user of
     * that entry in the process.
     */
    protected Constant mValue;

    ElektrobockConstant(Type type, String id, Object defaultValue, boolean read, boolean write, boolean virtual) {
        // Non-virtual entries are their own parent, so e.g. HS gets parentId HS.
        this(type, id, defaultValue, read, write, virtual, id);
    }

    ElektrobockConstant(Type type, String id, Object defaultValue, boolean read, boolean write,
            boolean virtual, String parentId) {
        mValue = createConstant(type, id, defaultValue, read, write, virtual, parentId);
    }

    /**
     * Assumes mValue was built; an entry of an unsupported Type would have none.
     */
    public String id() {
        return mValue.id;
    }

    public Constant value() {
        return mValue;
    }

    public Object defaultValue() {
        return mValue.defaultValue;
    }

    @Override
    public String toString() {
        // Guards the null mValue case so printing an entry never fails.
        return mValue != null ? mValue.toString() : "null";
    }
}
