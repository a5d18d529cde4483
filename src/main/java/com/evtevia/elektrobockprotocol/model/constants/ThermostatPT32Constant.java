/*
 * Table of PT32 thermostat settings. Each entry builds its Constant once, through createConstant,
 * from a type, a short protocol id, a default, and readable, writeable and virtual flags. Entries
 * given six arguments use their own id as the value id. The single-character entries (L0–L3, H0–H3
 * and the I, M and B groups) are virtual and carry the id of the combined constant they belong to,
 * such as "Lx". Once all entries exist, a static block indexes them by id so that fromId can map a
 * protocol id back to its entry.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import com.evtevia.elektrobockprotocol.model.CoolingMode;
import com.evtevia.elektrobockprotocol.model.DeviceLanguage;
import com.evtevia.elektrobockprotocol.model.OddEvenModePT32;
import com.evtevia.elektrobockprotocol.model.RegulationType;
import com.evtevia.elektrobockprotocol.model.SummerMode;
import com.evtevia.elektrobockprotocol.model.ThermostatModel;
import com.evtevia.elektrobockprotocol.model.constants.ElektrobockConstant.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper class that holds pt-32 thermostat specific constants
 */
public enum ThermostatPT32Constant {
    //device info
    FIRMWARE_VERSION(Type.FIRMWARE_VERSION, "FV", Default.FIRMWARE_VERSION, false, false, false),
    /**
     * The flags are read in the order readable, writeable, virtual, so the model can be read but
     * not written.
     */
    THERMOSTAT_MODEL(Type.THERMOSTAT_MODEL, "TM", Default.THERMOSTAT_MODEL, true, false, false),

    DEVICE_LANGUAGE(Type.DEVICE_LANGUAGE, "JA", DeviceLanguage.DEFAULT, true, true, false),
    REGULATION_TYPE(Type.REGULATION_TYPE, "DR", RegulationType.DEFAULT, true, true, false),

    //thermostat constants
    SUMMER_MODE(Type.SUMMER_MODE, "LR", SummerMode.DEFAULT, true, true, false),
    ODD_EVEN_MODE(Type.ODD_EVEN_MODE_PT32, "LS", OddEvenModePT32.DEFAULT, true, true, false),
    COOLING_MODE(Type.COOLING_MODE, "TK", CoolingMode.DEFAULT, true, true, false),
    TEMPERATURE_CORRECTION(Type.INT, "KT", 100, true, true, false),

    //device constants
    KEYBOARD_LOCKED(Type.BOOLEAN, "LK", false, true, true, false),
    KEYBOARD_LOCK_CODE(Type.STRING, "Lx", "\0\0\0\0", true, true, false),
    KEYBOARD_LOCK_CODE_0(Type.CHAR, "L0", "\0", true, true, true, "Lx"),
    KEYBOARD_LOCK_CODE_1(Type.CHAR, "L1", "\0", true, true, true, "Lx"),
    KEYBOARD_LOCK_CODE_2(Type.CHAR, "L2", "\0", true, true, true, "Lx"),
    KEYBOARD_LOCK_CODE_3(Type.CHAR, "L3", "\0", true, true, true, "Lx"),

    //ip constant
    CONSTANT_PASSWORD(Type.STRING, "Hx", "----", true, true, false),
    CONSTANT_PASSWORD_0(Type.CHAR, "H0", "-", true, true, true, "Hx"),
    CONSTANT_PASSWORD_1(Type.CHAR, "H1", "-", true, true, true, "Hx"),
    CONSTANT_PASSWORD_2(Type.CHAR, "H2", "-", true, true, true, "Hx"),
    CONSTANT_PASSWORD_3(Type.CHAR, "H3", "-", true, true, true, "Hx"),

    /**
     * The address entries and their single-character parts are readable but not writeable, unlike
     * the lock code and password groups above.
     */
    IP_ADDRESS(Type.ADDRESS, "Ix", "0.0.0.0", true, false, false),
    IP_ADDRESS_0(Type.CHAR, "I0", "\0", true, false, true, "Ix"),
    IP_ADDRESS_1(Type.CHAR, "I1", "\0", true, false, true, "Ix"),
    IP_ADDRESS_2(Type.CHAR, "I2", "\0", true, false, true, "Ix"),
    IP_ADDRESS_3(Type.CHAR, "I3", "\0", true, false, true, "Ix"),

    IP_MASK(Type.ADDRESS, "Mx", "0.0.0.0", true, false, false),
    IP_MASK_0(Type.CHAR, "M0", "\0", true, false, true, "Mx"),
    IP_MASK_1(Type.CHAR, "M1", "\0", true, false, true, "Mx"),
    IP_MASK_2(Type.CHAR, "M2", "\0", true, false, true, "Mx"),
    IP_MASK_3(Type.CHAR, "M3", "\0", true, false, true, "Mx"),

    IP_GATEWAY(Type.ADDRESS, "Bx", "0.0.0.0", true, false, false),
    IP_GATEWAY_0(Type.CHAR, "B0", "\0", true, false, true, "Bx"),
    IP_GATEWAY_1(Type.CHAR, "B1", "\0", true, false, true, "Bx"),
    IP_GATEWAY_2(Type.CHAR, "B2", "\0", true, false, true, "Bx"),
    IP_GATEWAY_3(Type.CHAR, "B3", "\0", true, false, true, "Bx");

    private static final String TAG = ThermostatPT32Constant.class.getCanonicalName();

    public static class Min extends ElektrobockConstant.Min {}

    public static class Max extends ElektrobockConstant.Max {}

    /**
     * Holds defaults that the entries above refer to by name, such as ThermostatModel.UNKNOWN for
     * the model.
     */
    public static class Default extends ElektrobockConstant.Default {
        //device info
        public static final String FIRMWARE_VERSION = "";
        public static final ThermostatModel THERMOSTAT_MODEL = ThermostatModel.UNKNOWN;

        //thermostat constants
        public static final int HYSTERESIS_VALUE = 10;
    }

    /**
     * MAP must be declared above the static block. Static initializers run in source order, so the
     * map would still be null when the loop runs if it were declared below. The enum constants are
     * created before both, so values() is complete here.
     */
    private static final Map<String, ThermostatPT32Constant> MAP = new HashMap<>();

    static {
        for (ThermostatPT32Constant constant : values()) {
            // Entries whose Constant is null are left out. If two entries shared an id, the later
            // one would replace the earlier one in the map.
            if (constant.mValue != null) MAP.put(constant.mValue.id, constant);
        }
    }

    public static ThermostatPT32Constant fromId(String id) {
        // Returns null for any id that is not in the table, for example "XY".
        return !MAP.containsKey(id) ? null : MAP.get(id);
    }

    public static Constant createConstant(ElektrobockConstant.Type type, String id,
                                     Object defaultValue, boolean isReadable,
                                     boolean isWriteable, boolean isVirtual,
                                     String valueID) {
        // Only the default branch exists, so every type is handed to
        // ElektrobockConstant.createConstant. The method is static, so the enum constructors can
        // call it while the class is still being initialized.
        switch (type) {
            default:
                return ElektrobockConstant.createConstant(type, id, defaultValue, isReadable, isWriteable, isVirtual, valueID);
        }
    }

    private Constant mValue;

    public String id() {
        // id() and defaultValue() read through mValue without the null check that toString makes.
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
        return mValue != null ? mValue.toString() : "null";
    }

    ThermostatPT32Constant(ElektrobockConstant.Type type, String id, Object defaultValue, boolean isReadable, boolean isWriteable, boolean isVirtual) {
        // The id doubles as the value id, so "KT" gets the value id "KT".
        this(type, id, defaultValue, isReadable, isWriteable, isVirtual, id);
    }

    ThermostatPT32Constant(ElektrobockConstant.Type type, String id, Object defaultValue, boolean isReadable, boolean isWriteable, boolean isVirtual, String valueID) {
        this.mValue = createConstant(type, id, defaultValue, isReadable, isWriteable, isVirtual, valueID);
    }
}
