/*
 * Debounces edits. Each afterTextChanged stores the latest text and restarts a countdown of
 * mDelay. The subclass's onTextChanged(String) runs only once the text has stayed unchanged for
 * that long, and it receives the final text.
 */
package com.evtevia.utils.widget;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

public abstract class DelayedTextWatcher implements TextWatcher {

    /**
     * The no-argument Handler posts to the looper of the thread that builds this watcher.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mOnTextChangedRunnable = new Runnable() {
        @Override
        public void run() {
            onTextChanged(mText);
        }
    };
    private String mText;

    protected long mDelay;

    public DelayedTextWatcher(long delay) {
        mDelay = delay;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
        mText = editable.toString();
        // Dropping the pending run restarts the countdown, so a burst of edits fires one callback.
        mHandler.removeCallbacks(mOnTextChangedRunnable); //remove previously delayed
        mHandler.postDelayed(mOnTextChangedRunnable, mDelay); //delay text change
    }

    public abstract void onTextChanged(String string);
}
