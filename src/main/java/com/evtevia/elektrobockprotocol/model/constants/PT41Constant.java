/*
 * Lists one device model's constants. Each enum entry builds its Constant once at class load from
 * a type, a two-letter id, a default and the flags needSet, isConfigurable and isCombined, plus a
 * store id. Entries without an explicit store id use their own id. The PASSWORD_n and
 * SERVICE_PASSWORD_n entries share store id "Hx" or "Kx" with the whole-password entries, and each
 * defaults to one character of that password. A static map indexes the entries by id for fromId.
 * Default, Max and Min hold the defaults and limits of the configurable values.
 */
package com.evtevia.elektrobockprotocol.model.constants;

import com.evtevia.elektrobockprotocol.model.RegulationType;

import java.util.HashMap;
import java.util.Map;

/**
 * Set of constants from PT41
 */
public enum PT41Constant {
    FIRMWARE_VERSION(ElektrobockConstant.Type.FIRMWARE_VERSION, "FV", Default.FIRMWARE_VERSION, false, false, false),
    SERIAL_NUMBER(ElektrobockConstant.Type.INT, "UC", Default.SERIAL_NUMBER, false, false, false),
    REGULATION_TYPE(ElektrobockConstant.Type.REGULATION_TYPE, "DR", Default.REGULATION_TYPE, false, false, false),
    TEMPERATURE_CORRECTION(ElektrobockConstant.Type.INT, "KT", Default.TEMPERATURE_CORRECTION, true, true, false),
    HYSTERESIS_TIME(ElektrobockConstant.Type.INT, "HV", Default.HYSTERESIS_TIME, true, true, false),
    INDEPENDENT_MODE(ElektrobockConstant.Type.BOOLEAN, "NR", Default.INDEPENDENT_MODE, true, true, false),
    ATTENUATION_TEMPERATURE(ElektrobockConstant.Type.INT, "TV", Default.ATTENUATION_TEMPERATURE, true, true, false),
    PASSWORD_ENABLED(ElektrobockConstant.Type.BOOLEAN, "HE", Default.PASSWORD_ENABLED, true, true, false),
    PASSWORD(ElektrobockConstant.Type.STRING, "Hx", Default.PASSWORD, true, true, false),
    /**
     * The per-character defaults call charAt on Default.PASSWORD, so that string needs at least
     * six characters, matching PASSWORD_LENGTH. A shorter default would throw while the enum
     * loads.
     */
    PASSWORD_0(ElektrobockConstant.Type.STRING, "H0", Default.PASSWORD.charAt(0), true, true, true, "Hx"),
    PASSWORD_1(ElektrobockConstant.Type.STRING, "H1", Default.PASSWORD.charAt(1), true, true, true, "Hx"),
    PASSWORD_2(ElektrobockConstant.Type.STRING, "H2", Default.PASSWORD.charAt(2), true, true, true, "Hx"),
    PASSWORD_3(ElektrobockConstant.Type.STRING, "H3", Default.PASSWORD.charAt(3), true, true, true, "Hx"),
    PASSWORD_4(ElektrobockConstant.Type.STRING, "H4", Default.PASSWORD.charAt(4), true, true, true, "Hx"),
    PASSWORD_5(ElektrobockConstant.Type.STRING, "H5", Default.PASSWORD.charAt(5), true, true, true, "Hx"),
    SERVICE_PASSWORD(ElektrobockConstant.Type.STRING, "Kx", Default.SERVICE_PASSWORD, true, true, false),
    /**
     * In the same way, Default.SERVICE_PASSWORD needs at least four characters, one for each of
     * SERVICE_PASSWORD_0 to SERVICE_PASSWORD_3.
     */
    SERVICE_PASSWORD_0(ElektrobockConstant.Type.STRING, "K0", Default.SERVICE_PASSWORD.charAt(0), true, true, true, "Kx"),
    SERVICE_PASSWORD_1(ElektrobockConstant.Type.STRING, "K1", Default.SERVICE_PASSWORD.charAt(1), true, true, true, "Kx"),
    SERVICE_PASSWORD_2(ElektrobockConstant.Type.STRING, "K2", Default.SERVICE_PASSWORD.charAt(2), true, true, true, "Kx"),
    SERVICE_PASSWORD_3(ElektrobockConstant.Type.STRING, "K3", Default.SERVICE_PASSWORD.charAt(3), true, true, true, "Kx");

    /**
     * These lengths equal the number of per-character entries: six "H" entries and four "K"
     * entries.
     */
    public static final int PASSWORD_LENGTH = 6;
    public static final int SERVICE_PASSWORD_LENGTH = 4;

    private static final String TAG = PT41Constant.class.getCanonicalName();
    /**
     * Enum constants are built before this field and the static block run, so constructors must
     * not touch MAP.
     */
    private static final Map<String, PT41Constant> MAP = new HashMap<>();

    static {
        for (final PT41Constant constant : values()) {
            // Entries without a built constant are skipped. Every id in the list is distinct, so
            // no entry overwrites another.
            if (constant.mValue != null) {
                MAP.put(constant.mValue.id, constant);
            }
        }
    }

    public static PT41Constant fromId(final String id) {
        // Unknown ids give null. No null values are stored, so this behaves like a plain MAP.get.
        return !MAP.containsKey(id) ? null : MAP.get(id);
    }

    /**
     * Only FIRMWARE_VERSION gets a FirmwareVersionConstant here. Every other type is built by
     * ElektrobockConstant.createConstant, so adding a model-specific type means adding a case.
     */
    public static Constant createConstant(
            final ElektrobockConstant.Type type,
            final String id,
            final Object defaultValue,
            final boolean needSet,
            final boolean isConfigurable,
            final boolean isCombined,
            final String storeId) {
        Constant constant;
        switch (type) {
            case FIRMWARE_VERSION:
                constant = new FirmwareVersionConstant(id, defaultValue, needSet, isConfigurable, isCombined, storeId);
                break;
            default:
                constant = ElektrobockConstant.createConstant(type, id, defaultValue, needSet, isConfigurable, isCombined, storeId);
                break;
        }
        return constant;
    }

    private Constant mValue;

    /**
     * This dereferences mValue directly and throws if no constant was built. toString, by
     * contrast, prints "null".
     */
    public String id() {
        return mValue.id;
    }

    public Constant value() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue != null ? mValue.toString() : "null";
    }

    PT41Constant(final ElektrobockConstant.Type type, final String id, final Object defaultValue, final boolean needSet, final boolean isConfigurable, final boolean isCombined) {
        // The store id defaults to the id itself, so KT is stored under "KT".
        this(type, id, defaultValue, needSet, isConfigurable, isCombined, id);
    }

    PT41Constant(final ElektrobockConstant.Type type, final String id, final Object defaultValue, final boolean needSet, final boolean isConfigurable, final boolean isCombined, final String storeId) {
        mValue = createConstant(type, id, defaultValue, needSet, isConfigurable, isCombined, storeId);
    }

    /**
     * Contains default values for constants
     */
    @SuppressWarnings("unused")
    public static class Default extends ElektrobockConstant.Default {
        public static final String FIRMWARE_VERSION = "";
        public static final int SERIAL_NUMBER = 0;
        public static final RegulationType REGULATION_TYPE = RegulationType.DEFAULT;
        /**
         * The default of 100 lies inside the limits Min 50 and Max 150.
         */
        public static final int TEMPERATURE_CORRECTION = 100;
        public static final int HYSTERESIS_TIME = 2;
        public static final boolean INDEPENDENT_MODE = false;
        public static final int ATTENUATION_TEMPERATURE = 0;
        public static final boolean PASSWORD_ENABLED = false;
        public static final String PASSWORD = "elbock";
        public static final String SERVICE_PASSWORD = "1234";
        public static final int MAX_TEMPERATURE = 199;
        public static final int MAX_TEMPERATURE_MIM = 30;
        public static final int MIN_TEMPERATURE = 4;
        public static final int MIN_TEMPERATURE_MAX = 20;
    }

    /**
     * Contains max values for constants
     */
    @SuppressWarnings("unused")
    public static class Max extends ElektrobockConstant.Max {
        /**
         * These pair with Min: TEMPERATURE_CORRECTION 50 to 150, HYSTERESIS_TIME 0 to 10 with
         * default 2, and ATTENUATION_TEMPERATURE 0 to 78 with default 0.
         */
        public static final int TEMPERATURE_CORRECTION = 150;
        public static final int HYSTERESIS_TIME = 10;
        public static final int ATTENUATION_TEMPERATURE = 78;
    }

    /**
     * Contains min values for constants
     */
    @SuppressWarnings("unused")
    public static class Min extends ElektrobockConstant.Min {
        public static final int TEMPERATURE_CORRECTION = 50;
        public static final int HYSTERESIS_TIME = 0;
        public static final int ATTENUATION_TEMPERATURE = 0;
    }
}
