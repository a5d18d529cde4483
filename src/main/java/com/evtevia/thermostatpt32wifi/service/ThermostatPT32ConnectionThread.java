/*
 * Specializes the generic connection thread for Ethernet. It reports ETHERNET as the protocol,
 * builds an EthernetConnection configured from a stored reconnect flag, and wraps that connection
 * in a ThermostatPT32Protocol sharing the same context and database. createProtocol takes the
 * connection as its argument, so a connection must exist before its protocol is built.
 */
package com.evtevia.thermostatpt32wifi.service;

import android.content.Context;
import android.os.Handler;

import com.evtevia.elektrobockprotocol.connection.CommandConnection;
import com.evtevia.elektrobockprotocol.connection.Connection;
import com.evtevia.elektrobockprotocol.connection.ethernet.EthernetConnection;
import com.evtevia.elektrobockprotocol.service.ElektrobockConnectionThread;
import com.evtevia.elektrobockprotocol.service.ElektrobockProtocol;
import com.evtevia.thermostatpt32wifi.ThermostatPT32WiFi;
import com.evtevia.thermostatpt32wifi.database.DatabaseHelper;
import com.evtevia.utils.Log;

/** thread class for creating ethernet connection
 */
public class ThermostatPT32ConnectionThread extends ElektrobockConnectionThread {

    private static final String TAG =
            "com.evtevia.thermostatpt32wifi.service.ThermostatPT32WifiConnectionThread";

    /**
     * Passed to setSendDelay for every connection this thread creates.
     */
    private static final int SEND_DELAY = 70;

    private Context mContext;
    private DatabaseHelper mDatabase;

    public ThermostatPT32ConnectionThread(Context context) {

        super(context);

        mContext = context;
        // The database is fetched once and shared by connection settings and the protocol.
        mDatabase = ThermostatPT32WiFi.getDatabase();
    }

    @Override
    protected Connection.Protocol getCommunicationProtocol() {

        return Connection.Protocol.ETHERNET;
    }

    @Override
    protected CommandConnection createConnection(Handler commandHandler) {

        Log.d(TAG, "createConnection()");

        // get if reconnect is enabled from database
        boolean reconnectEnabled = mDatabase.getBooleanConstant(
                "RECONNECT_ENABLED", false);

        CommandConnection connection = new EthernetConnection(mContext, commandHandler);
        connection.setReconnectEnabled(reconnectEnabled);
        // The watchdog is always on, independent of the reconnect setting.
        connection.setWatchdogEnabled(true);
        connection.setActive(true);
        connection.setSendDelay(SEND_DELAY);

        return connection;
    }

    @Override
    protected ElektrobockProtocol createProtocol(CommandConnection connection) {

        Log.d(TAG, "createProtocol()");

        return new ThermostatPT32Protocol(mContext, mDatabase, connection);
    }
}
