/*
 * Reader thread contract: its listener, given with a handler, hears readiness, received byte
 * chunks and failures; read and flush timeouts are adjustable.
 */
package com.evtevia.elektrobockprotocol.connection;

import android.os.Handler;

public interface IReadThread {
    interface Listener {
        void onPrepared();
        void onReceive(byte[] buffer);
        void onConnectionFailure(String device, Exception e);
    }

    void setListener(Listener listener, Handler handler);
    void setFlushTimeout(int timeout);
    void setTimeout(int timeout);
    void start();
    void terminate();
}
