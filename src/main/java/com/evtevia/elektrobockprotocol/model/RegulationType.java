/*
 * Maps the regulation types to the one-letter codes P, H and D, using a table built when the class
 * loads, so fromValue can turn a letter back into a type.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum RegulationType {
    PI("P"),
    HYSTERESIS("H"),
    PID("D");

    public static final RegulationType DEFAULT = PID;

    private static final Map<String, RegulationType> MAP = new HashMap<>();

    static {
        for (RegulationType value : values()) {
            MAP.put(value.value(), value);
        }
    }

    private String mValue;

    RegulationType(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    /**
     * Any unmatched string, including null, which HashMap accepts as a key, yields DEFAULT, so
     * fromValue("X") returns PID and never null.
     */
    public static RegulationType fromValue(String value) {
        RegulationType regulationType = MAP.get(value);
        if (regulationType == null) {
            regulationType = DEFAULT;
        }
        return regulationType;
    }
}
