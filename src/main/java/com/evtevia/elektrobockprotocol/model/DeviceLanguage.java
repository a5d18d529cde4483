/*
 * Maps device languages to one-letter codes. The static block indexes every constant by its letter
 * so that fromValue can look it up, and value() returns the letter to send.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum DeviceLanguage {
    CZECH("C"),
    POLISH("P"),
    ENGLISH("A"),
    GERMAN("N"),
    RUSSIAN("R"),
    SLOVAK("S");

    public static final DeviceLanguage DEFAULT = CZECH;

    private static final Map<String, DeviceLanguage> MAP = new HashMap<>();

    private String mValue;

    static {
        for (DeviceLanguage type : values()) {
            MAP.put(type.mValue, type);
        }
    }

    /**
     * Matching is exact and case-sensitive: "A" gives ENGLISH, while "a" or null fall back to
     * CZECH.
     */
    public static DeviceLanguage fromValue(String value) {
        DeviceLanguage type = MAP.get(value);
        return type == null ? DEFAULT : type;
    }

    DeviceLanguage(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
