/*
 * Maps integer codes 0, 1 and 2 to off, odd and even modes. fromValue reads the table built in the
 * static block, value() gives the code back, and unknown codes become OFF.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum OddEvenModePH {
    OFF(0),
    ODD(1),
    EVEN(2);

    public static final OddEvenModePH DEFAULT = OFF;

    private static final Map<Integer, OddEvenModePH> MAP = new HashMap<>();

    private int mValue;

    static {
        for (OddEvenModePH mode : values()) {
            MAP.put(mode.mValue, mode);
        }
    }

    /**
     * For example, fromValue(3) returns OFF, the same result as fromValue(0).
     */
    public static OddEvenModePH fromValue(int value) {
        OddEvenModePH mode = MAP.get(value);
        return mode == null ? DEFAULT : mode;
    }

    OddEvenModePH(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
