/*
 * Bound service that hands each start intent to a connection thread: a client binds, gets the
 * instance through Binder.getService(), and has to call setConnectionThread() before starting
 * requests. onStartCommand posts the intent to that thread's Handler, or logs and drops it while
 * no thread or handler exists.
 */
package com.evtevia.elektrobockprotocol.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.evtevia.utils.Log;

/**
 * Service that hands each request started by the connection helper on to the connection thread
 */
public class ElektrobockService extends Service {

    private static final String TAG = ElektrobockService.class.getName();

    /** causes carried by the error broadcast */
    public enum Error {
        BLUETOOTH_DISCOVERY_NOT_POSSIBLE,
        CONNECTION_FAILED,
        CONNECTION_NOT_POSSIBLE,
        COULD_NOT_ADD_COMMAND,
        COULD_NOT_ENABLE,
        COULD_NOT_SEND_COMMAND,
        NOT_CONNECTED,
        NOT_RESPONDING
    }

    /**
     * Returns the service instance itself, so it only works for clients in the same process.
     */
    public class Binder extends android.os.Binder {
        public ElektrobockService getService() {
            return ElektrobockService.this;
        }
    }

    private final Binder mBinder = new Binder();

    private ElektrobockConnectionThread mConnectionThread;

    public void setConnectionThread(final ElektrobockConnectionThread connectionThread) {
        Log.d(TAG, "setConnectionThread()");
        mConnectionThread = connectionThread;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        Log.d(TAG, "onBind()");
        return mBinder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.d(TAG, "onStartCommand(): intent: " + intent);
        Handler handler = mConnectionThread != null ? mConnectionThread.getHandler() : null;
        if (intent == null || handler == null) {
            Log.e(TAG, "onStartCommand(): connection thread not ready, request dropped");
        } else {
            // what is 0 and obj is the intent; the handler on the connection thread takes the
            // request from there.
            handler.obtainMessage(0, intent).sendToTarget();
        }
        // After the process is killed, the service is not restarted to redeliver intents.
        return START_NOT_STICKY;
    }
}
