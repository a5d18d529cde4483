package com.evtevia.utils.widget;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * While a view is pressed, onLongTap fires at once and then every mInterval ms. Release or cancel
 * ends it with onLongTapFinished.
 */
public class LongTapDetector implements View.OnTouchListener {

    public interface OnLongTapListener {

        /**
         * Called when some view is being tapped for a long time
         * @param iteration number of times tap was detected - 0, 1, 2....
         */
        void onLongTap(int iteration);

        /**
         * Called when some view is released after long tap
         * @param iteration total number of times tap was detected
         */
        void onLongTapFinished(int iteration);
    }

    private final Handler mHandler = new Handler();
    private final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // The chain of reposts ends here once the press is over.
            if(mDown) { //check if tap is still in progress
                if(mListener != null) {
                    mListener.onLongTap(mIteration++); //callback
                }

                //schedule again
                mHandler.postDelayed(this, mInterval);
            }
        }

    };

    protected int mInterval;
    protected OnLongTapListener mListener;
    protected int mIteration;
    private boolean mDown;

    public LongTapDetector(int interval, OnLongTapListener listener) {
        mInterval = interval;
        mListener = listener;
    }

    /**
     * Reports onLongTapFinished even if no press was in progress.
     */
    public void cancel() {
        mDown = false;
        mHandler.removeCallbacks(mRunnable);
        if(mListener != null) {
            // This equals the number of onLongTap calls made, for example 3 after iterations 0, 1
            // and 2.
            mListener.onLongTapFinished(mIteration);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new press restarts the count. Moves are ignored, so dragging off the view
                // doesn't stop the repeats.
                mDown = true;
                mIteration = 0;
                mHandler.post(mRunnable); //generate first event immediately
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                cancel(); //stop posting new events on touch release
                break;
            }
        }

        return true; //we consumed touch event, do not pass it anywhere else
    }

}
