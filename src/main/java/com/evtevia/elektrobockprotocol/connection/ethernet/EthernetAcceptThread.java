/*
 * Supplies the accept thread that EthernetConnection creates; the constructor names the thread,
 * and run only writes a debug log entry and returns.
 */
package com.evtevia.elektrobockprotocol.connection.ethernet;

import com.evtevia.elektrobockprotocol.connection.AcceptThread;
import com.evtevia.utils.Log;

public class EthernetAcceptThread extends AcceptThread<EthernetSocketWrapper> {
    private static final String TAG = EthernetAcceptThread.class.getName();

    public EthernetAcceptThread() {
        super("EthernetAcceptThread");
        Log.d(TAG, "EthernetAcceptThread()");
    }

    @Override
    public void run() {
        Log.d(TAG, "run()");
    }
}
