package com.jalretia.lib.operations.feedback;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

/**
 * Caches the last built feedback. update() rebuilds it only while someone cares: before the first
 * build, while a waiter is blocked, or within one minute of the last read.
 */
public class FeedbackProviderImpl implements FeedbackProvider
{

    private final FeedbackBuilder mFeedbackBuilder;
    private final Clock mClock;
    private final ReentrantLock mLock;
    private final Condition mCondition;
    private long mLastFeedbackRequest;
    private int mWaitersCounter;
    private Container mLatestFeedback;
    private boolean mFirstFeedback;

    public FeedbackProviderImpl( FeedbackBuilder feedbackBuilder )
    {
        this(feedbackBuilder, ActualClock.sInstance);
    }

    public FeedbackProviderImpl(FeedbackBuilder feedbackBuilder, Clock clock) {

        mFeedbackBuilder = feedbackBuilder;
        mClock = clock;
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();
        mWaitersCounter = 0;
        // Empty until the first update() builds one, so early readers get an empty container
        // rather than null.
        mLatestFeedback = new ContainerImpl();
        mLastFeedbackRequest = 0L;
        mFirstFeedback = true;
    }

    /**
     * Holds the lock from setting startTimer until the inner await releases it. update() therefore
     * cannot signal before this thread is waiting. The nested lock is fine because the lock is
     * reentrant.
     */
    @VisibleForTesting
    public Container waitFeedback(long wait_limit, AtomicBoolean startTimer)
    {
        mLock.lock();
        try
        {
            startTimer.set(true);
            return waitFeedback(wait_limit);
        }
        finally
        {
            mLock.unlock();
        }

    }

    @Override
    public Container waitFeedback( long wait_limit )
    {
        mLock.lock();
        try
        {
            // This wait does not consider the fact that the feedback may have an old
            // timestamp. It is best effort.
            mWaitersCounter++;
            // Counts as a read, so updates keep rebuilding for a minute after this wait starts.
            mLastFeedbackRequest = mClock.now();
            try
            {
                // A signal, a timeout or an interrupt all fall through to return whatever snapshot
                // is current, possibly the unchanged one.
                mCondition.await( wait_limit, TimeUnit.MILLISECONDS );
            }
            catch( InterruptedException e )
            {
                // Nothing to do
            }
            return mLatestFeedback;
        }
        finally
        {
            // await has reacquired the lock, so this decrement is still guarded.
            mWaitersCounter--;
            mLock.unlock();
        }
    }

    @Override
    public Container getFeedback()
    {

        mLock.lock();
        try
        {
            mLastFeedbackRequest = mClock.now();
            return mLatestFeedback;
        }
        finally
        {
            mLock.unlock();
        }
    }

    private boolean shouldBuildFeedback() {

        if( mFirstFeedback || mWaitersCounter > 0)
        {
            return true;
        }

        // Example: with the last read at t=0, updates rebuild until t=59999 ms; from t=60000 they
        // are skipped.
        return mClock.now() - mLastFeedbackRequest < 1000*60;
    }

    public void update()
    {
        mLock.lock();
        try
        {
            if( shouldBuildFeedback() )
            {
                mFirstFeedback = false;
                mLatestFeedback = mFeedbackBuilder.buildFeedback();
                // Wakes every blocked waitFeedback caller, not just one.
                mCondition.signalAll();
            }
        }
        finally
        {
            mLock.unlock();
        }
    }

}
