/*
 * Turns a held touch into repeated clicks. On press, onTouch fires onClick at once. The runnable
 * fires it again after the initial interval, then at every repeat interval. Release or cancel
 * removes the runnable and reports onRepeatFinished. mDownView carries the pressed view from the
 * press to each callback and is cleared on release.
 */
package com.evtevia.thermostatpt32wifi.utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.evtevia.utils.Log;

public class RepeatListener implements View.OnTouchListener {
    private final static String TAG = "com.evtevia.thermostatpt32wifi.utils.RepeatListener";

    public interface OnRepeatListener  {
        void onClick(View view);
        void onRepeatFinished(View view);
    }

    private Handler mHandler;
    private int mInitialInterval;
    private int mRepeatInterval;
    private OnRepeatListener mOnRepeatListener;

    private Runnable mHandlerRunnable;
    private View mDownView;

    public RepeatListener(int initialInterval, final int repeatInterval, OnRepeatListener onRepeatListener) {
        if (initialInterval < 0 || repeatInterval < 0) {
            throw new IllegalArgumentException("Interval cannot be negative.");
        }

        mInitialInterval = initialInterval;
        mRepeatInterval = repeatInterval;
        mOnRepeatListener = onRepeatListener;

        // The no-argument Handler binds to the looper of the constructing thread. The listener
        // must be built on a thread with a looper, and the repeats run there.
        mHandler = new Handler();
        mHandlerRunnable = new Runnable() {
            @Override public void run() {
                // It reposts itself before calling onClick, so repeating continues at
                // repeatInterval until removeCallbacks.
                mHandler.postDelayed(this, repeatInterval);
                if (mOnRepeatListener != null) {
                    mOnRepeatListener.onClick(mDownView);
                }
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = true;
        Log.d(TAG, "onTouch()");

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clears any pending runnable so a second press never leaves two repeat chains
                // running.
                mHandler.removeCallbacks(mHandlerRunnable);
                mHandler.postDelayed(mHandlerRunnable, mInitialInterval);
                mDownView = v;
                if (mOnRepeatListener != null) {
                    mOnRepeatListener.onClick(mDownView);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mHandlerRunnable);
                if (mOnRepeatListener != null) {
                    mOnRepeatListener.onRepeatFinished(mDownView);
                }
                mDownView = null;
                break;

            // Other actions, such as moves, are reported as not consumed.
            default:
                result = false;
        }

        return result;
    }
}
