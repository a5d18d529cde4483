/*
 * Writer thread contract: write hands over bytes, and its listener, given with a handler, hears
 * readiness and failures.
 */
package com.evtevia.elektrobockprotocol.connection;

import android.os.Handler;

public interface IWriteThread {
    interface Listener {
        void onPrepared();
        void onConnectionFailure(String device, Exception e);
    }

    void setListener(Listener listener, Handler handler);
    void write(byte[] data);
    void start();
    void terminate();
    boolean isAlive();
}
