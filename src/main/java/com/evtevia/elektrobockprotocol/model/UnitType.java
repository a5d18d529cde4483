/*
 * Maps integer unit type codes to enum constants through a static table filled at class load. It
 * classifies each type on two separate axes: plus versus minus, and with or without OpenTherm. Any
 * type falls into at most one side of the plus/minus axis.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum UnitType {
    UNKNOWN(-1),
    POCKET_HOME_PLUS(0),
    POCKET_HOME_MINUS(1),
    POCKET_HOME_PLUS_OPEN_THERM(2),
    POCKET_HOME_MINUS_OPEN_THERM(3);

    private static final Map<Integer, UnitType> MAP;

    static {
        MAP = new HashMap<>();
        for (UnitType type : UnitType.values()) {
            MAP.put(type.mValue, type);
        }
    }

    /**
     * Unlisted codes fall back to UNKNOWN, for which isPlus, isMinus and isOpenTherm all return
     * false.
     */
    public static UnitType fromValue(int value) {
        UnitType type = MAP.get(value);
        return type != null ? type : UNKNOWN;
    }

    private int mValue;

    UnitType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Each predicate pairs one plain type with its OpenTherm counterpart, so
     * POCKET_HOME_PLUS_OPEN_THERM is both plus and OpenTherm.
     */
    public boolean isPlus() {
        return (this == POCKET_HOME_PLUS) || (this == POCKET_HOME_PLUS_OPEN_THERM);
    }

    public boolean isMinus() {
        return (this == POCKET_HOME_MINUS) || (this == POCKET_HOME_MINUS_OPEN_THERM);
    }

    public boolean isOpenTherm() {
        return (this == POCKET_HOME_PLUS_OPEN_THERM) || (this == POCKET_HOME_MINUS_OPEN_THERM);
    }
}
