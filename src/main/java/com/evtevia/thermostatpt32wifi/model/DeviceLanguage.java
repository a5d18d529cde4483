/*
 * Maps the one-letter language codes used by the thermostat to enum constants. Any unknown code
 * falls back to CZECH.
 */
package com.evtevia.thermostatpt32wifi.model;

import java.util.HashMap;
import java.util.Map;

/** thermostatPT32 device languages
 */
public enum DeviceLanguage {

    /** czech language */
    CZECH ("C"),

    /** polish language */
    POLISH ("P"),

    /** english language */
    ENGLISH ("A"),

    /** german Language */
    GERMAN ("N"),

    /** russian language */
    RUSSIAN ("R"),

    /** slovak language */
    SLOVAK ("S");

    public static final DeviceLanguage DEFAULT = CZECH;

    /**
     * Reverse lookup from code to constant, filled once by the static block below. The codes are
     * distinct, so no entry overwrites another.
     */
    private static final Map<String, DeviceLanguage> MAP = new HashMap<>();
    static
    {
        for (DeviceLanguage type : DeviceLanguage.values())
            MAP.put(type.mValue, type);
    }

    private String mValue;

    /**
     * For example, "A" gives ENGLISH, while "X", "a" or null all give DEFAULT (CZECH), since the
     * lookup is exact and case-sensitive.
     */
    public static DeviceLanguage fromValue(String value) {

        DeviceLanguage type = MAP.get(value);

        return type != null ? type : DEFAULT;
    }

    private DeviceLanguage(String value) {

        mValue = value;
    }
}
