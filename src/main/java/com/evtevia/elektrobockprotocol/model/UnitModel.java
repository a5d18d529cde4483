/*
 * Maps integer model codes to named unit models. A static table is filled from each constant's
 * code when the enum class loads, so fromValue needs no scan.
 */
package com.evtevia.elektrobockprotocol.model;

import java.util.HashMap;
import java.util.Map;

public enum UnitModel {
    UNKNOWN(-1),
    PH_CJ_39(0),
    PH_CJ_37(1),
    PH_CJ_38(2),
    PH_TFT(3),
    PH_PT_37(4);

    private static final Map<Integer, UnitModel> MAP;

    static {
        MAP = new HashMap<>();
        for (UnitModel type : UnitModel.values()) {
            MAP.put(type.mValue, type);
        }
    }

    /**
     * Codes missing from the table, such as 7, resolve to UNKNOWN instead of null.
     */
    public static UnitModel fromValue(int value) {
        UnitModel type = MAP.get(value);
        return type != null ? type : UNKNOWN;
    }

    private int mValue;

    UnitModel(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
