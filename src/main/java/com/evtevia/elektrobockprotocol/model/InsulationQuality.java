/*
 * Maps insulation quality levels to integer codes 1 to 3. fromValue reads the table built in the
 * static block, and value() returns the code.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum InsulationQuality {
    BAD(1),
    NORMAL(2),
    GOOD(3);

    public static final InsulationQuality DEFAULT = BAD;

    private static final Map<Integer, InsulationQuality> MAP = new HashMap<>();

    private int mValue;

    static {
        for (InsulationQuality type : values()) {
            MAP.put(type.mValue, type);
        }
    }

    /**
     * Unknown codes, including 0, map to BAD.
     */
    public static InsulationQuality fromValue(int value) {
        InsulationQuality type = MAP.get(value);
        return type == null ? DEFAULT : type;
    }

    InsulationQuality(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
