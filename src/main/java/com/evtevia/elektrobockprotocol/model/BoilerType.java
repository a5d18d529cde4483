/*
 * Converts between boiler kinds and their integer codes in both directions. value() returns a
 * constant's code, and fromValue looks the code up in a table that the static block fills once
 * from every constant.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum BoilerType {
    UNIVERSAL(0),
    THERMONA_GAS(1),
    THERMONA_ELECTRIC(2),
    FEROLLI(3),
    VIESMANN(4),
    DAKON(5),
    DE_DIETRICH(6);

    public static final BoilerType DEFAULT = UNIVERSAL;

    private static final Map<Integer, BoilerType> MAP = new HashMap<>();

    private int mValue;

    static {
        for (BoilerType type : values()) {
            MAP.put(type.mValue, type);
        }
    }

    /**
     * Codes with no entry, such as 7 or -1, return DEFAULT (UNIVERSAL) instead of null.
     */
    public static BoilerType fromValue(int value) {
        BoilerType type = MAP.get(value);
        return type == null ? DEFAULT : type;
    }

    BoilerType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
