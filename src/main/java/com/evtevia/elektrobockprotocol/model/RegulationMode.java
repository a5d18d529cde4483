/*
 * Maps the regulation modes to the integer codes 0, 1 and 2, using a lookup table filled once when
 * the enum loads, so fromValue can turn a code back into a mode.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum RegulationMode {
    NORMAL(0),
    EARLY_TURN_ON(1),
    SUMMER(2);

    public static final RegulationMode DEFAULT = NORMAL;

    private static final Map<Integer, RegulationMode> MAP = new HashMap<>();

    static {
        for (RegulationMode value : values()) {
            MAP.put(value.value(), value);
        }
    }

    private int mValue;

    RegulationMode(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Unknown codes fall back to DEFAULT, so fromValue(5) returns NORMAL rather than null.
     */
    public static RegulationMode fromValue(int value) {
        RegulationMode regulationMode = MAP.get(value);
        if (regulationMode == null) {
            regulationMode = DEFAULT;
        }
        return regulationMode;
    }
}
