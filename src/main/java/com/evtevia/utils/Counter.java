/*
 * A lock-guarded integer counter that lets threads block until it reaches zero; decrement wakes
 * every waiter when the value lands on zero, and await returns at once if it is already zero.
 */
package com.evtevia.utils;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Counter {
    protected int mValue;

    final Lock mLock = new ReentrantLock();
    /**
     * Bound to mLock, so waiting and signalling both happen while the lock is held.
     */
    final Condition mIsZeroCondition = mLock.newCondition();

    public Counter() {
        mValue = 0;
    }

    public Counter(final int value) {
        mValue = value;
    }

    public void increment() {
        mLock.lock();
        try {
            ++mValue;
        } finally {
            mLock.unlock();
        }
    }

    public void decrement() {
        mLock.lock();
        try {
            --mValue;
            // Only the step that lands exactly on zero signals; going from 0 to -1 wakes nobody.
            if (mValue == 0) {
                mIsZeroCondition.signalAll();
            }
        } finally {
            mLock.unlock();
        }
    }

    public int get() {
        return mValue;
    }

    public void await() throws InterruptedException  {
        mLock.lock();
        try {
            if (mValue != 0) {
                mIsZeroCondition.await();
            }
        } finally {
            mLock.unlock();
        }
    }
}
