package com.evtevia.utils.widget;

import android.app.Activity;

import com.evtevia.utils.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs the callback on the activity's UI thread repeatedly until stop() is called or the activity
 * is finishing.
 */
public class DelayTimer {

    protected Activity mActivity;
    protected Runnable mCallback;
    private final Lock mTimerLock = new ReentrantLock();
    private Timer mTimer;

    /**
     * Set the runnable, which will be executed on UI thread repeatedly with given delay, if the runnable
     * modifies UI objects then the thread should be "touched" by the same activity which is passed
     * into constructor (e.g. activity on ui thread, call {@link Activity#runOnUiThread(Runnable)})
     * @param activity the activity "owning" ui on which runnable is running
     * @param callback the code to execute
     */
    public DelayTimer(Activity activity, Runnable callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public boolean isStarted() {
        synchronized (mTimerLock) {
            return mTimer != null;
        }
    }

    public void start(long delay) {
        synchronized (mTimerLock) {
            // Starting again while running does nothing, and the new delay is ignored until
            // stop().
            if(mTimer == null) {
                mTimer = new Timer();
                // The first run is immediate, then one every delay ms. The task itself runs on the
                // Timer's own thread.
                mTimer.schedule(new DelayTask(), 0, delay);
            }
        }
    }

    public void stop() {
        synchronized (mTimerLock) {
            if(mTimer != null) {
                mTimer.cancel();
                // A cancelled Timer can't be rescheduled, so a later start() creates a new one.
                mTimer = null;
            }
        }
    }

    private class DelayTask extends TimerTask {

        private static final String TAG = "com.evtevia.utils.widget.DelayTimer.DelayTask";

        @Override
        public void run() {
            // Stop here rather than post work to an activity that is going away.
            if(mActivity.isFinishing()) {
                Log.d(TAG, "run(): activity is finishing, stopping timer");
                stop();
                return;
            }

            mActivity.runOnUiThread(mCallback); //execute callback on provided activity thread
        }

    }

}
