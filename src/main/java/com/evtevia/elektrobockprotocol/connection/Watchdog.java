/*
 * Fires onTimeout once, mTimeout milliseconds after the latest restart, unless stop or another
 * restart comes first. Each restart discards the old Timer and creates a new one. All state
 * changes and the timeout callback run under the Watchdog's own monitor, and onTimeout runs on the
 * Timer's thread after the watchdog has already stopped itself, so isStarted is false inside it.
 */
package com.evtevia.elektrobockprotocol.connection;

import com.evtevia.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Watchdog {

    private static final String TAG = "com.evtevia.elektrobockprotocol.connection.Watchdog";

    protected int mTimeout;
    protected WatchdogTask mTask;
    protected Timer mTimer;

    public Watchdog(final int timeout) {
        mTimeout = timeout;
    }

    public boolean isStarted() {
        return mTimer != null;
    }

    /**
     * Start the timer
     */
    public void restart() {
        synchronized (this) {
            stopInternal();
            Log.v(TAG, "restart(): starting timer");
            startInternal();
        }
    }

    /**
     * Stop the timer
     */
    public void stop() {
        synchronized (this) {
            Log.v(TAG, "stop(): stopping timer");
            stopInternal();
        }
    }

    public abstract void onTimeout();

    private void startInternal() {
        mTask = new WatchdogTask();
        mTimer = new Timer();
        mTimer.schedule(mTask, mTimeout);
    }

    private void stopInternal() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        if (mTask != null) {
            mTask.setCancelled(true);
            mTask = null;
        }
    }

    private class WatchdogTask extends TimerTask {

        /**
         * Covers a task that has already entered run and is waiting for the monitor while stop or
         * restart cancels it; it then sees the flag and skips onTimeout.
         */
        private boolean mIsCancelled;

        public void setCancelled(final boolean isCancelled) {
            synchronized (Watchdog.this) {
                mIsCancelled = isCancelled;
            }
        }

        @Override
        public void run() {
            synchronized (Watchdog.this) {
                if (!mIsCancelled) {
                    stopInternal();
                    onTimeout();
                }
            }
        }
    }
}
