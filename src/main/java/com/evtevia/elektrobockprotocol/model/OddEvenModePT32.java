/*
 * Maps the one-letter codes "A" and "N" to on and off. fromValue reads the table built in the
 * static block and returns OFF for anything else, while value() gives the letter back.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum OddEvenModePT32 {
    ON("A"),
    OFF("N");

    public static final OddEvenModePT32 DEFAULT = OFF;

    private static final Map<String, OddEvenModePT32> MAP = new HashMap<>();

    private String mValue;

    static {
        for (OddEvenModePT32 mode : values()) {
            MAP.put(mode.mValue, mode);
        }
    }

    /**
     * Matching is exact, so "a" or null give OFF.
     */
    public static OddEvenModePT32 fromValue(String value) {
        OddEvenModePT32 mode = MAP.get(value);
        return mode == null ? DEFAULT : mode;
    }

    OddEvenModePT32(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
