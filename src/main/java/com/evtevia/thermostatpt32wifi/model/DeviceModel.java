/*
 * Maps an integer model number to WIFI (0) or GSM (1). Any other number falls back to WIFI.
 */
package com.evtevia.thermostatpt32wifi.model;

import java.util.HashMap;
import java.util.Map;

/** different device models
 */
public enum DeviceModel {

    WIFI(0),
    GSM(1);

    public static final DeviceModel DEFAULT = WIFI;

    private static final Map<Integer, DeviceModel> MAP = new HashMap<>();
    static
    {
        for (DeviceModel type : DeviceModel.values())
            MAP.put(type.mValue, type);
    }

    private int mValue;

    /**
     * The int is autoboxed for the map lookup; 1 gives GSM, and 5 or -1 gives WIFI.
     */
    public static DeviceModel fromValue(int value) {

        DeviceModel type = MAP.get(value);

        return type != null ? type : DEFAULT;
    }

    private DeviceModel(int value) {

        mValue = value;
    }
}
