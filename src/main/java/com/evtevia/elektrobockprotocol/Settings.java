/*
 * Pairs string keys for stored connection and device settings with their default values. Each key
 * in the outer class has a constant of the same name in the nested Default class, so a lookup can
 * use Settings.X as the key and Settings.Default.X as the fallback.
 */
package com.evtevia.elektrobockprotocol;

import com.evtevia.elektrobockprotocol.connection.Connection;

public class Settings {

    public static final String DISCONNECTED = "DISCONNECTED";
    public static final String NEW = "NEW";
    public static final String DIRTY = "DIRTY";
    public static final String CHANGE_COUNT = "CHANGE_COUNT";
    public static final String COMMUNICATION_PROTOCOL = "COMMUNICATION_PROTOCOL";
    public static final String RECONNECT_ENABLED = "RECONNECT_ENABLED";
    public static final String DEVICE_BLUETOOTH_ADDRESS = "DEVICE_BLUETOOTH_ADDRESS";
    public static final String DEVICE_ETHERNET_ADDRESS = "DEVICE_ETHERNET_ADDRESS";
    public static final String SERVICE_MODE_ENABLED = "SERVICE_MODE_ENABLED";

    /**
     * Each default keeps the same name as its key above, but the types differ (boolean, long,
     * protocol enum, string), so a reader must use the getter that matches the type.
     */
    public static class Default {
        public static final boolean DISCONNECTED = false;
        public static final boolean NEW = true;
        public static final boolean DIRTY = false;
        public static final long CHANGE_COUNT = 0;
        public static final Connection.Protocol COMMUNICATION_PROTOCOL = Connection.Protocol.DEFAULT;
        public static final boolean RECONNECT_ENABLED = false;
        public static final String DEVICE_BLUETOOTH_ADDRESS = "";
        /**
         * Host and port are kept in one string, separated by a colon.
         */
        public static final String DEVICE_ETHERNET_ADDRESS = "192.168.39.254:4000";
        public static final boolean SERVICE_MODE_ENABLED = false;
    }
}
