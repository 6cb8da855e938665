/*
 * Test double for ActivityManager: added activities run at once on the calling thread, and
 * scheduled ones are only recorded until runAllScheduledActivities runs each uncancelled timer in
 * order. One-shot timers cancel themselves after their first run, while fixed-rate ones stay
 * active, so repeated calls simulate successive ticks. Lifecycle methods do nothing.
 */
package com.jalretia.lib.activities;

import com.tordara.jalretia.lib.log.LogContext;
import com.jalretia.lib.switches.Service;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FakeActivityManager extends ActivityManager {

    /**
     * CopyOnWriteArrayList lets an activity schedule more work while runAllScheduledActivities
     * iterates; timers added during a run are not visited until the next call, since iteration
     * uses a snapshot.
     */
    private final List<FakeActivityTimer> mScheduledActivities = new CopyOnWriteArrayList<>();

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    public String getLoggerName() {
        return super.getLoggerName();
    }

    @Override
    public void start() throws Service.ServiceStartException {

    }

    @Override
    public <T> ConsumerQueue<T> createNewConsumerQueue(
        ConsumerQueue.Consumer<T> lambda,
        int nActivities,
        int maxSize,
        String name
    ) {
        // Returns a queue that only stores elements; the lambda runs only when a test calls
        // simulateNextElementProcessing.
        return new FakeConsumerQueue<>(maxSize, nActivities, lambda);
    }

    @Override
    public void stop() {

    }

    @Override
    public void addActivityWithCurrentLogContext(Runnable activity, Object context) {
        activity.run();
    }

    @Override
    public void addActivity(Runnable activity) {
        activity.run();
    }

    @Override
    public void addActivity(Runnable activity, LogContext logContext, String name) {
        activity.run();
    }

    @Override
    public void cleanStop() {
    }

    @Override
    public void checkloop() {
    }

    @Override
    public ActivityTimer scheduleActivity(Runnable activity, Date date, String name) {
        // The date is ignored, so the activity becomes a one-shot timer with zero delay.
        return scheduleActivity(activity, 0, "Fake Activity Manager "+name);
    }

    @Override
    public ActivityTimer scheduleActivity(Runnable activity, long delayInMS, String name) {
        // The delay is ignored; true marks the timer as one-shot.
        FakeActivityTimer ret =  new FakeActivityTimer(activity, true);
        mScheduledActivities.add(ret);
        return ret;
    }

    @Override
    public ActivityTimer scheduleActivityAtFixedRate(Runnable activity, long delayInMS, long intervalInMS, String name) {
        // The delay and interval are ignored; false keeps the timer active after each run.
        FakeActivityTimer ret =  new FakeActivityTimer(activity, false);
        mScheduledActivities.add(ret);
        return ret;
    }

    @Override
    public int getNumberOfMaxThreadSlots() {
        throw new UnsupportedOperationException();
    }

    public void runAllScheduledActivities() {
        mScheduledActivities.forEach( FakeActivityTimer::run );
    }

    private static class FakeActivityTimer implements ActivityTimer {
        private final Runnable  mRunnable;
        private final boolean   mRunOnce;
        private volatile boolean mCancelled;

        public FakeActivityTimer(Runnable lambda, boolean runOnce) {
            mRunnable = lambda;
            mRunOnce = runOnce;
            this.mCancelled = false;
        }

        @Override
        public boolean cancel() {
            try {
                // Returns true only on the first call; the finally block then marks the timer
                // cancelled, so later calls return false.
                return !mCancelled;
            } finally {
                mCancelled = true;
            }
        }

        public void run() {
            if(!mCancelled) {
                mRunnable.run();
                if(mRunOnce) {
                    cancel();
                }
            }
        }

        public boolean isCancelled() {
            return mCancelled;
        }
    }

}
