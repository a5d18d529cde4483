/*
 * Runs a callback on an activity's UI thread at a fixed rate until it is stopped or the activity
 * is finishing. start creates a Timer only when none exists, so repeated starts do not stack
 * tasks. stop cancels and clears it, so a later start builds a new one. Each tick runs on the
 * timer thread, checks the activity, and posts the callback to the UI thread.
 */
package com.evtevia.utils;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UpdateTimer {
    private Timer mTimer;
    private final Lock mTimerLock = new ReentrantLock();
    protected Activity mActivity;
    protected Callback mCallback;

    public interface Callback {
        void update();
    }

    public UpdateTimer(final Activity activity, final Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public boolean isStarted() {
        synchronized (mTimerLock) {
            return mTimer != null;
        }
    }

    public void start(long millis) {
        synchronized (mTimerLock) {
            if (mTimer == null) {
                mTimer = new Timer();
                // The first run happens at once, with delay 0, then every millis milliseconds.
                mTimer.scheduleAtFixedRate(new UpdateTask(), 0, millis);
            }
        }
    }

    public void stop() {
        synchronized (mTimerLock) {
            if (mTimer != null) {
                mTimer.cancel();
                // Cleared because a cancelled Timer cannot be scheduled again.
                mTimer = null;
            }
        }
    }

    private class UpdateTask extends TimerTask {
        private static final String TAG = "com.evtevia.utils.UpdateTimer.UpdateTask";

        @Override
        public void run() {
            if (mActivity.isFinishing()) {
                Log.d(TAG, "run(): activity is finishing, stopping timer");
                stop();
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.update();
                        }
                    }
                });
            }
        }
    }
}
