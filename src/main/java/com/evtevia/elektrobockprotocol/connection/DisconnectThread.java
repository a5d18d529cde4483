/*
 * Background thread that waits for protocol synchronization to end, then disconnects and notifies
 * a listener. run blocks on a condition that a local broadcast receiver signals; the receiver is
 * registered only if the protocol reports it is synchronizing when the wait begins. After the wait
 * it calls the protocol's disconnect and posts onDisconnected to the given handler. If the wait is
 * interrupted, neither the disconnect nor the callback happens.
 */
package com.evtevia.elektrobockprotocol.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.evtevia.elektrobockprotocol.service.ElektrobockProtocol;
import com.evtevia.utils.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DisconnectThread extends BaseThread {
    private static final String TAG = DisconnectThread.class.getName();

    public interface OnDisconnectedListener {
        void onDisconnected();
    }

    /**
     * The receiver signals this condition and the run thread awaits it; both take mLock around the
     * call.
     */
    final Lock mLock = new ReentrantLock();
    final Condition mSynchronizationFinished = mLock.newCondition();
    protected final Context mContext;
    protected final ElektrobockProtocol mProtocol;
    protected OnDisconnectedListener mOnDisconnectedListener;
    protected Handler mOnDisconnectedHandler;

    /**
     * Reacts only to the synchronization-finished action; any other action is just logged.
     */
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver.onReceive(): action: "+action);
            switch (action) {
                case "com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_FINISHED":
                    signalizeSynchronizationFinished();
                    break;

                default:
                    Log.d(TAG, "BroadcastReceiver.onReceive(): unknown broadcast: "+action);
            }
        }
    };

    public DisconnectThread(Context context, ElektrobockProtocol protocol) {
        super("DisconnectThread");
        mContext = context;
        mProtocol = protocol;
    }

    public void setOnDisconnectedListener(OnDisconnectedListener listener, Handler handler) {
        mOnDisconnectedListener = listener;
        mOnDisconnectedHandler = handler;
    }

    @Override
    public void run() {
        Log.d(TAG, "run(): start");

        if (waitForSynchronizationFinished()) {
            disconnect();
            invokeOnDisconnected();
        }

        Log.d(TAG, "run(): stop");
    }

    private boolean waitForSynchronizationFinished() {
        Log.d(TAG, "waitForSynchronizationFinished(): start");

        boolean result = true;
        // With no synchronization in progress, nothing is registered and the method returns true
        // at once.
        if (mProtocol.isSynchronizing()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.evtevia.elektrobockprotocol.service.BROADCAST_SYNCHRONIZATION_FINISHED");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, intentFilter);

            mLock.lock();
            try {
                // The protocol state is re-checked after every wake-up, so a wake-up while still
                // synchronizing simply waits again.
                while (mProtocol.isSynchronizing()) {
                    mSynchronizationFinished.await();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "waitForSynchronizationFinished(): waiting was interrupted");
                // An interruption makes run skip the disconnect and the callback.
                result = false;
            } finally {
                mLock.unlock();
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            }
        }

        Log.d(TAG, "waitForSynchronizationFinished(): end");
        return result;
    }

    private void signalizeSynchronizationFinished() {
        Log.d(TAG, "signalizeSynchronizationFinished()");

        mLock.lock();
        try {
            // signal wakes one waiter, matching the single run thread that awaits here.
            mSynchronizationFinished.signal();
        } finally {
            mLock.unlock();
        }
    }

    private void disconnect() {
        Log.d(TAG, "disconnect()");
        mProtocol.disconnect();
    }

    private void invokeOnDisconnected() {
        Log.d(TAG, "onDisconnected()");

        // The callback is posted only when both the listener and the handler are set, and runs on
        // the handler's thread rather than this one.
        if (mOnDisconnectedListener != null && mOnDisconnectedHandler != null) {
            mOnDisconnectedHandler.post(() -> mOnDisconnectedListener.onDisconnected());
        }
    }
}
