/*
 * Maps GSM reply modes to integer codes. fromValue uses the table built in the static block, and
 * value() returns the code.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum GsmReplyMode {
    NONE(-1),
    TO_SENDER(0),
    TO_NUMBER(1),
    TO_BOTH(2);

    public static final GsmReplyMode DEFAULT = TO_SENDER;

    private static final Map<Integer, GsmReplyMode> MAP = new HashMap<>();

    private int mValue;

    static {
        for (GsmReplyMode mode : values()) {
            MAP.put(mode.mValue, mode);
        }
    }

    /**
     * Unknown codes give TO_SENDER, not NONE; NONE is reached only by passing -1.
     */
    public static GsmReplyMode fromValue(int value) {
        GsmReplyMode mode = MAP.get(value);
        return mode == null ? DEFAULT : mode;
    }

    GsmReplyMode(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
