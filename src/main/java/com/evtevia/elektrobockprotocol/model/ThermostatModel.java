/*
 * Maps integer model codes to thermostat models through a SparseArray filled once from values();
 * fromValue returns UNKNOWN for any unmapped code, and -1 also maps to UNKNOWN.
 */
package com.evtevia.elektrobockprotocol.model;

import android.util.SparseArray;

public enum ThermostatModel {
    UNKNOWN(-1),
    PT32_WIFI(0),
    PT32_GSM(1),
    BPT_WIFI(2);

    private static final SparseArray<ThermostatModel> MAP = new SparseArray<>();
    static {
        final ThermostatModel[] types = values();
        for (ThermostatModel type : types) {
            MAP.put(type.value(), type);
        }
    }

    private int mValue;

    public static ThermostatModel fromValue(int value) {
        ThermostatModel type = MAP.get(value);
        if(type == null) {
            type = UNKNOWN;
        }

        return type;
    }

    public int value() {
        return mValue;
    }

    ThermostatModel(int value) {
        mValue = value;
    }
}
