/*
 * Caps how many activities submitted through startThread run at once on the ActivityManager.
 * startThread blocks the caller until the running count is below the limit, then submits a wrapper
 * that runs the activity, logs any Throwable and always releases its slot. One ReentrantLock
 * guards the count, and each release wakes a single waiting caller.
 */
package com.jalretia.lib.activities;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentLogContext;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadLimiter {

    private final ActivityManager mActivityManager;
    private ReentrantLock mLock = new ReentrantLock();
    private Condition mCondition = mLock.newCondition();
    private int mThreadLimit = 0;
    private int mThreadCount = 0;

    public ThreadLimiter(ActivityManager activityManager, int threadLimit) {
        this.mActivityManager = activityManager;
        this.mThreadLimit = threadLimit;
    }

    /**
     * startThread calls this with the lock already held; await fully releases the reentrant lock,
     * so finishing activities can still decrement the count. On interruption it restores the flag
     * and throws CancellationException without taking a slot.
     */
    private void waitFreeSlot() {
        mLock.lock();
        try {
            // With a limit of zero or less this loop only exits if the thread is interrupted,
            // since the count starts at zero.
            while (mThreadCount >= mThreadLimit) {
                try {
                    mCondition.await();
                } catch (InterruptedException ignore ) {
                    Thread.currentThread().interrupt();
                    throw new CancellationException("Interrupted while waiting for a free slot");
                }
            }
            ++mThreadCount;
        } finally {
            mLock.unlock();
        }
    }

    public void startThread(Runnable activity) {
        mLock.lock();
        try {
            waitFreeSlot();
            mActivityManager.addActivity(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                activity.run();
                            } catch (Throwable e) {
                                ZELog.core.err(ZEUtils.exceptionToString(e));
                            } finally {
                                // Runs even when the activity throws, so a failing activity still
                                // gives back its slot.
                                releaseThread();
                            }
                        }
                    },
                    CurrentLogContext.current(),
                    ""
            );
        } finally {
            mLock.unlock();
        }
    }

    private void releaseThread() {
        mLock.lock();
        try {
            --mThreadCount;
            mCondition.signal();
        } finally {
            mLock.unlock();
        }
    }

    public int getThreadLimit() {
        return mThreadLimit;
    }
}
