package com.evtevia.elektrobockprotocol.connection.bluetooth;

/**
 * Bluetooth specific requests of a connection, answered with broadcasts
 */
public interface IBluetoothConnection {
    boolean getPairedDevices();

    boolean getDiscoveredDevices();
}
