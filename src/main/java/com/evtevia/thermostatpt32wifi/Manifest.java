/*
 * Defines the package's C2D_MESSAGE permission name as a string constant.
 */
package com.evtevia.thermostatpt32wifi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evtevia.thermostatpt32wifi.permission.C2D_MESSAGE";
    }
}
