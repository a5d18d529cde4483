/*
 * Lists every setting a Pocket Home unit exposes as an enum entry, and each entry wraps one
 * Constant built at class load from a value type, a short protocol id, a default value, get, set
 * and virtual flags and a parent id. Entries that give no explicit parent use their own id as
 * parent. Virtual entries, such as the per-character GSM number and PIN slots, name the id of the
 * whole value instead. A static map, built after all entries exist, turns an id received from the
 * unit back into its entry, and the nested Default, Min and Max classes hold defaults and numeric
 * limits.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import com.evtevia.elektrobockprotocol.model.BoilerType;
import com.evtevia.elektrobockprotocol.model.ElementId;
import com.evtevia.elektrobockprotocol.model.GsmReplyMode;
import com.evtevia.elektrobockprotocol.model.InsulationQuality;
import com.evtevia.elektrobockprotocol.model.OddEvenModePH;
import com.evtevia.elektrobockprotocol.model.OpenThermInfo;
import com.evtevia.elektrobockprotocol.model.RegulationType;
import com.evtevia.elektrobockprotocol.model.TemporaryCentralAttenuation;
import com.evtevia.elektrobockprotocol.model.UnitModel;
import com.evtevia.elektrobockprotocol.model.UnitType;

import java.util.HashMap;
import java.util.Map;

public enum PocketHomeConstant {
    /*
     * Firmware
     */
    FIRMWARE_VERSION(ElektrobockConstant.Type.FIRMWARE_VERSION, "FV", Default.FIRMWARE_VERSION,
            false, false, false),
    /*
     * Unit
     */
    SERVICE_PASSWORD(ElektrobockConstant.Type.SERVICE_PASSWORD, "SP", Default.SERVICE_PASSWORD,
            false, true, false),
    CENTRAL_UNIT_MODEL(ElektrobockConstant.Type.UNIT_MODEL, "CM", Default.CENTRAL_UNIT_MODEL,
            true, false, false),
    CENTRAL_UNIT_TYPE(ElektrobockConstant.Type.UNIT_TYPE, "TP", Default.CENTRAL_UNIT_TYPE,
            true, true, false),
    COMMUNICATION_INTERVAL(ElektrobockConstant.Type.INT, "CK", Default.COMMUNICATION_INTERVAL,
            true, true, false),
    REGULATION_TYPE(ElektrobockConstant.Type.REGULATION_TYPE, "RT", Default.REGULATION_TYPE,
            false, false, false),
    ODD_EVEN_MODE(ElektrobockConstant.Type.ODD_EVEN_MODE_PH, "EO", Default.ODD_EVEN_MODE,
            true, false, false),
    /**
     * Virtual twin of ODD_EVEN_MODE with the same type and default; its own id is "EOK" and it
     * names "EO" as its parent id.
     */
    COLLISION_ODD_EVEN_MODE(ElektrobockConstant.Type.ODD_EVEN_MODE_PH, "EOK", Default.ODD_EVEN_MODE,
            true, false, true, "EO"),
    /*
     * HD-20 connection
     */
    HD20_VALVE_OFFSET(ElektrobockConstant.Type.INT, "ZH", Default.HD20_VALVE_OFFSET,
            true, true, false),
    /*
     * GSM
     */
    GSM_REPLY_MODE(ElektrobockConstant.Type.GSM_REPLY_MODE, "GO", GsmReplyMode.TO_SENDER,
            true, true, false),
    GSM_ENABLED(ElektrobockConstant.Type.BOOLEAN, "GS", false,
            true, true, false),
    /**
     * Whole GSM number under id "Tx", default empty; the fifteen virtual entries below, T0 to T14,
     * are typed CHAR, one per character position, and each names "Tx" as its parent.
     */
    GSM_NUMBER(ElektrobockConstant.Type.STRING, "Tx", "",
            true, true, false),
    GSM_NUMBER_0(ElektrobockConstant.Type.CHAR, "T0", "",
            true, true, true, "Tx"),
    GSM_NUMBER_1(ElektrobockConstant.Type.CHAR, "T1", "",
            true, true, true, "Tx"),
    GSM_NUMBER_2(ElektrobockConstant.Type.CHAR, "T2", "",
            true, true, true, "Tx"),
    GSM_NUMBER_3(ElektrobockConstant.Type.CHAR, "T3", "",
            true, true, true, "Tx"),
    GSM_NUMBER_4(ElektrobockConstant.Type.CHAR, "T4", "",
            true, true, true, "Tx"),
    GSM_NUMBER_5(ElektrobockConstant.Type.CHAR, "T5", "",
            true, true, true, "Tx"),
    GSM_NUMBER_6(ElektrobockConstant.Type.CHAR, "T6", "",
            true, true, true, "Tx"),
    GSM_NUMBER_7(ElektrobockConstant.Type.CHAR, "T7", "",
            true, true, true, "Tx"),
    GSM_NUMBER_8(ElektrobockConstant.Type.CHAR, "T8", "",
            true, true, true, "Tx"),
    GSM_NUMBER_9(ElektrobockConstant.Type.CHAR, "T9", "",
            true, true, true, "Tx"),
    GSM_NUMBER_10(ElektrobockConstant.Type.CHAR, "T10", "",
            true, true, true, "Tx"),
    GSM_NUMBER_11(ElektrobockConstant.Type.CHAR, "T11", "",
            true, true, true, "Tx"),
    GSM_NUMBER_12(ElektrobockConstant.Type.CHAR, "T12", "",
            true, true, true, "Tx"),
    GSM_NUMBER_13(ElektrobockConstant.Type.CHAR, "T13", "",
            true, true, true, "Tx"),
    GSM_NUMBER_14(ElektrobockConstant.Type.CHAR, "T14", "",
            true, true, true, "Tx"),
    /**
     * Whole PIN under id "Px" with default "0000"; its four virtual children P0 to P3 each default
     * to "0", one per digit, so together they match the four characters of the parent default.
     */
    GSM_PIN(ElektrobockConstant.Type.STRING, "Px", "0000",
            true, true, false),
    GSM_PIN_0(ElektrobockConstant.Type.STRING, "P0", "0",
            true, true, true, "Px"),
    GSM_PIN_1(ElektrobockConstant.Type.STRING, "P1", "0",
            true, true, true, "Px"),
    GSM_PIN_2(ElektrobockConstant.Type.STRING, "P2", "0",
            true, true, true, "Px"),
    GSM_PIN_3(ElektrobockConstant.Type.STRING, "P3", "0",
            true, true, true, "Px"),
    /*
     * Repeater
     */
    REPEATER_ACTIVATION_ENABLED(ElektrobockConstant.Type.BOOLEAN, "RE", false,
            true, true, false),
    /*
     * Heating
     */
    HEATING_ELEMENT(ElektrobockConstant.Type.HEATING_ELEMENT, "HE", new ElementId(),
            true, false, false),
    /*
     * Central Attenuation
     */
    CENTRAL_ATTENUATION_ENABLED(ElektrobockConstant.Type.CENTRAL_ATTENUATION, "CA", false,
            true, true, false),
    CENTRAL_ATTENUATION_HOT_WATER_ONLY(ElektrobockConstant.Type.CENTRAL_ATTENUATION, "PT", false,
            true, true, false),
    /**
     * Integer literals such as 4 are autoboxed to Integer here because the constructor takes the
     * default as an Object.
     */
    CENTRAL_ATTENUATION_TEMPERATURE(ElektrobockConstant.Type.INT, "TV", 4,
            true, true, false),
    TEMPORARY_CENTRAL_ATTENUATION(ElektrobockConstant.Type.TEMPORARY_CENTRAL_ATTENUATION, "CA2",
            new TemporaryCentralAttenuation(false, -1, TemporaryCentralAttenuation.Mode.ALL, 0, 0, 0),
            true, false, false),
    /*
     * Priority elements
     */
    CENTRAL_TURN_OFF_ENABLED(ElektrobockConstant.Type.CENTRAL_TURN_OFF, "CT", false,
            true, true, false),
    PRIORITY_ELEMENTS_HYSTERESIS(ElektrobockConstant.Type.INT, "OV", 0,
            true, true, false),
    /*
     * Boiler
     */
    BOILER_TURN_ON_TIME(ElektrobockConstant.Type.BOILER_TURN_ON_TIME, "BO", "00:00",
            false, false, false),
    OPEN_THERM_INFO(ElektrobockConstant.Type.OPEN_THERM_INFO, "OT", new OpenThermInfo(),
            true, false, false),
    /*
     * Heating limits
     */
    CENTRAL_HEATING_MIN_TEMPERATURE(ElektrobockConstant.Type.INT, "UI", 5,
            true, true, false),
    CENTRAL_HEATING_MAX_TEMPERATURE(ElektrobockConstant.Type.INT, "UX", 85,
            true, true, false),
    /*
     * Boiler Type
     */
    BOILER_TYPE(ElektrobockConstant.Type.BOILER_TYPE, "TK", BoilerType.DEFAULT,
            true, true, false),
    /*
     * EQUITHERM
     */
    EQUITHERM_ENABLED(ElektrobockConstant.Type.BOOLEAN, "KZ", false,
            false, false, false),
    EQUITHERM_K_CURVE_NUMBER(ElektrobockConstant.Type.INT, "KC", 0,
            true, true, false),
    EQUITHERM_K_CURVE_AUTO_OFFSET(ElektrobockConstant.Type.BOOLEAN, "KA", true,
            false, false, false),
    EQUITHERM_K_CURVE_OFFSET(ElektrobockConstant.Type.INT, "KP", 0,
            true, true, false),
    /*
     * Building insulation quality
     */
    BUILDING_INSULATION_QUALITY(ElektrobockConstant.Type.INSULATION_QUALITY, "TB", InsulationQuality.DEFAULT,
            true, true, false);

    /**
     * Lookup from protocol id to entry, filled once in the static block and read only by fromId.
     */
    private final static Map<String, PocketHomeConstant> MAP;

    /**
     * The Constant built by the constructor for this entry; id(), value() and defaultValue() read
     * it directly, while toString() and the map filling allow for null.
     */
    private Constant mValue;

    static {
        // The map is filled here rather than in the constructor because Java runs enum constant
        // constructors before the class's other static initialisers, so MAP would still be null
        // there; by this point values() holds every entry.
        MAP = new HashMap<>();

        for (PocketHomeConstant constant : values()) {
            if (constant.mValue != null) {
                // The ids declared above are all distinct, so no entry overwrites another; a
                // repeated id would leave only the later entry reachable.
                MAP.put(constant.mValue.id, constant);
            }
        }
    }

    /**
     * Returns null for an unknown id, and also for null itself, since no null key is ever stored.
     * Example: "P2" gives GSM_PIN_2, while "XX" gives null.
     */
    public static PocketHomeConstant fromId(String id) {
        return !MAP.containsKey(id) ? null : MAP.get(id);
    }

    /**
     * Passes all arguments unchanged to ElektrobockConstant.createConstant, which receives the
     * Type along with the id and flags; the constructors call this for each entry.
     */
    public static Constant createConstant(ElektrobockConstant.Type type, String id, Object defaultValue, boolean get, boolean set, boolean virtual, String parentId) {
        return ElektrobockConstant.createConstant(type, id, defaultValue, get, set, virtual, parentId);
    }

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
        // Uses the wrapped Constant's text, falling back to the literal "null" when no Constant
        // was built.
        return mValue != null ? mValue.toString() : "null";
    }

    /**
     * Six-argument form for entries without an explicit parent: the entry's own id becomes its
     * parent id, so "CK" is its own parent.
     */
    PocketHomeConstant(ElektrobockConstant.Type type, String id, Object defaultValue, boolean get, boolean set, boolean virtual) {
        this(type, id, defaultValue, get, set, virtual, id);
    }

    /**
     * Runs once per entry when the enum class loads; both constructor forms end here.
     */
    PocketHomeConstant(ElektrobockConstant.Type type, String id, Object defaultValue, boolean get, boolean set, boolean virtual, String parentId) {
        mValue = createConstant(type, id, defaultValue, get, set, virtual, parentId);
    }

    /**
     * Defaults referenced by the entries above; it extends the shared Elektrobock defaults, so
     * common values are also reachable through this class.
     */
    public static class Default extends ElektrobockConstant.Default {
        /*
         * Firmware
         */
        public final static String FIRMWARE_VERSION = "";
        /*
         * Unit
         */
        public final static String SERVICE_PASSWORD = "";
        public final static UnitModel CENTRAL_UNIT_MODEL = UnitModel.UNKNOWN;
        public final static UnitType CENTRAL_UNIT_TYPE = UnitType.POCKET_HOME_MINUS;
        public final static int COMMUNICATION_INTERVAL = 3;
        public final static RegulationType REGULATION_TYPE = RegulationType.DEFAULT;
        public final static OddEvenModePH ODD_EVEN_MODE = OddEvenModePH.DEFAULT;
        /*
         * HD-20 connection
         */
        public final static int HD20_VALVE_OFFSET = 0;
    }

    /**
     * Lower bounds for adjustable values, paired with the upper bounds in Max: the heating minimum
     * temperature spans 5 to 50 and the equitherm curve number 1 to 60.
     */
    public static class Min extends ElektrobockConstant.Min {
        public final static int CENTRAL_HEATING_MIN_TEMPERATURE = 5;
        /**
         * The temperature spread has a lower bound only; Max declares no counterpart for it.
         */
        public final static int CENTRAL_HEATING_TEMPERATURE_SPREAD = 8;

        public final static int EQUITHERM_K_CURVE_NUMBER = 1;
        public final static int EQUITHERM_K_CURVE_OFFSET = 1;
    }

    /**
     * Upper bounds matching Min: the curve offset spans 1 to 20, and the heating maximum
     * temperature tops out at 80.
     */
    public static class Max extends ElektrobockConstant.Max {
        public final static int CENTRAL_HEATING_MIN_TEMPERATURE = 50;
        public final static int CENTRAL_HEATING_MAX_TEMPERATURE = 80;

        public final static int EQUITHERM_K_CURVE_NUMBER = 60;
        public final static int EQUITHERM_K_CURVE_OFFSET = 20;
    }
}
