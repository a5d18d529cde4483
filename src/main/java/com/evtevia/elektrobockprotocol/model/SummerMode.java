/*
 * Maps summer mode on and off to the letters A and N, building the lookup table once when the
 * class loads so fromValue can turn a letter back into a mode.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum SummerMode {
    ON("A"),
    OFF("N");

    public static final SummerMode DEFAULT = OFF;

    private static final Map<String, SummerMode> MAP = new HashMap<>();

    static {
        for (SummerMode value : values()) {
            MAP.put(value.value(), value);
        }
    }

    private String mValue;

    SummerMode(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    /**
     * Any value other than A or N, including null, gives OFF.
     */
    public static SummerMode fromValue(String value) {
        SummerMode summerMode = MAP.get(value);
        if (summerMode == null) {
            summerMode = DEFAULT;
        }
        return summerMode;
    }
}
