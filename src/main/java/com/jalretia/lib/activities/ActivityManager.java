package com.jalretia.lib.activities;

import com.google.inject.Singleton;
import org.apache.commons.lang3.exception.ExceptionUtils;
import com.jalretia.lib.switches.Service;
import com.tordara.jalretia.lib.log.CurrentLogContext;
import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.ZELogger;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the program's background work ("activities") on a shared pool of at most
 * getNumberOfMaxThreadSlots threads; activities beyond that wait their turn. Each activity runs
 * inside a log context that is a child of the one given, or of a fresh root, and whatever it
 * throws is logged. Scheduled activities are handed to the pool when their time comes.
 */
@Singleton
public class ActivityManager implements Service, ZELogger
{
    private static final int  sMaxThreadSlots   = 256;
    private static final long sStopWaitInMillis = 30000L;

    private final AtomicInteger mThreadCounter = new AtomicInteger();
    private ThreadPoolExecutor       mExecutor;
    private ScheduledExecutorService mScheduler;

    public ActivityManager()
    {
        createExecutors();
    }

    private synchronized void createExecutors()
    {
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, getPrefix() + mThreadCounter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        mExecutor = new ThreadPoolExecutor(
            sMaxThreadSlots,
            sMaxThreadSlots,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            threadFactory
        );
        mExecutor.allowCoreThreadTimeOut(true);
        mScheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);
    }

    public String getPrefix()
    {
        return "ZxActivity-";
    }

    @Override
    public String getLoggerName()
    {
        return "ActivityManager";
    }

    /**
     * Starts the pools again after a stop; a new manager is already running.
     */
    @Override
    public synchronized void start() throws Service.ServiceStartException
    {
        if (mExecutor.isShutdown())
        {
            createExecutors();
        }
    }

    /**
     * Stops at once: waiting activities are dropped and running ones interrupted.
     */
    @Override
    public synchronized void stop()
    {
        mScheduler.shutdownNow();
        mExecutor.shutdownNow();
    }

    /**
     * Stops taking new activities and waits for the queued and running ones to end.
     */
    public void cleanStop()
    {
        ThreadPoolExecutor executor;
        synchronized (this)
        {
            mScheduler.shutdownNow();
            mExecutor.shutdown();
            executor = mExecutor;
        }
        try
        {
            if (!executor.awaitTermination(sStopWaitInMillis, TimeUnit.MILLISECONDS))
            {
                ZELog.core.warn(this, "Activities still running after " + sStopWaitInMillis + " ms, interrupting them");
                executor.shutdownNow();
            }
        }
        catch (InterruptedException e)
        {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Logs how busy the pool is.
     */
    public void checkloop()
    {
        ZELog.core.debug(this, "Running activities: " + mExecutor.getActiveCount() + "/" + getNumberOfMaxThreadSlots()
            + ", waiting: " + mExecutor.getQueue().size());
    }

    public int getNumberOfMaxThreadSlots()
    {
        return sMaxThreadSlots;
    }

    public void addActivity(Runnable activity)
    {
        addActivity(activity, "");
    }

    public void addActivity(Runnable activity, String name)
    {
        execute(new ActivitySlot(activity, null, name));
    }

    /**
     * The activity's log context is a child of logContext, taken when the activity is added.
     */
    public void addActivity(Runnable activity, LogContext logContext, String name)
    {
        execute(new ActivitySlot(activity, logContext == null ? null : logContext.createChild(), name));
    }

    /**
     * The activity runs in a child of the caller's current log context.
     */
    public void addActivityWithCurrentLogContext(Runnable activity, Object description)
    {
        addActivity(activity, CurrentLogContext.current(), String.valueOf(description));
    }

    public ActivityTimer scheduleActivity(Runnable activity, Date date, String name)
    {
        return scheduleActivity(activity, Math.max(0L, date.getTime() - System.currentTimeMillis()), name);
    }

    public ActivityTimer scheduleActivity(Runnable activity, long delayInMs, String name)
    {
        ScheduledFuture<?> future = mScheduler.schedule(() -> addActivity(activity, name), delayInMs, TimeUnit.MILLISECONDS);
        return new ScheduledActivityTimer(future);
    }

    /**
     * Hands the activity to the pool every periodInMs, the first time after delayInMs.
     */
    public ActivityTimer scheduleActivityAtFixedRate(Runnable activity, long delayInMs, long periodInMs, String name)
    {
        ScheduledFuture<?> future = mScheduler.scheduleAtFixedRate(
            () -> addActivity(activity, name),
            delayInMs,
            periodInMs,
            TimeUnit.MILLISECONDS
        );
        return new ScheduledActivityTimer(future);
    }

    /**
     * A queue whose elements are consumed by numWorkers activities; adding blocks while
     * maxQueueSize elements are waiting.
     */
    public <T> ConsumerQueue<T> createNewConsumerQueue(
        ConsumerQueue.Consumer<T> consumer,
        int numWorkers,
        int maxQueueSize,
        String queueName
    )
    {
        ConsumerQueue<T> queue = new ConsumerQueue<>(maxQueueSize, numWorkers);
        for (int i = 0; i < numWorkers; i++)
        {
            addActivityWithCurrentLogContext(() -> queue.consumeAll(consumer), queueName);
        }
        return queue;
    }

    private void execute(ActivitySlot slot)
    {
        mExecutor.execute(() -> runSlot(slot));
    }

    private void runSlot(ActivitySlot slot)
    {
        if (slot.getLogContext() != null)
        {
            CurrentLogContext.begin(slot.getLogContext());
        }
        try
        {
            slot.getActivity().run();
        }
        catch (Throwable e)
        {
            ZELog.core.err(this, "Activity " + slot.getName() + " failed: " + ExceptionUtils.getStackTrace(e));
        }
        finally
        {
            if (slot.getLogContext() != null)
            {
                CurrentLogContext.end();
            }
        }
    }

    private static class ScheduledActivityTimer implements ActivityTimer
    {
        private final ScheduledFuture<?> mFuture;

        ScheduledActivityTimer(ScheduledFuture<?> future)
        {
            mFuture = future;
        }

        @Override
        public boolean cancel()
        {
            return mFuture.cancel(false);
        }
    }
}
