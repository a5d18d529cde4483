/*
 * Converts between cooling on or off and the one-letter codes "K" and "N". fromValue reads a table
 * filled in the static block, and value() gives the letter back.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum CoolingMode {
    ON("K"),
    OFF("N");

    public static final CoolingMode DEFAULT = OFF;

    private static final Map<String, CoolingMode> MAP = new HashMap<>();

    private String mValue;

    static {
        for (CoolingMode mode : values()) {
            MAP.put(mode.mValue, mode);
        }
    }

    /**
     * Any other string, including null or lowercase "k", yields OFF.
     */
    public static CoolingMode fromValue(String value) {
        CoolingMode mode = MAP.get(value);
        return mode == null ? DEFAULT : mode;
    }

    CoolingMode(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
