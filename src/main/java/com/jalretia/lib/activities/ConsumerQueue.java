package com.jalretia.lib.activities;

import org.apache.commons.lang3.exception.ExceptionUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A bounded queue drained by a fixed number of workers, each running consumeAll. finish lets the
 * workers empty the queue and then waits for all of them to end.
 */
public class ConsumerQueue<K>
{
    /**
     * Handles one element; runs on a worker of the queue.
     */
    public interface Consumer<K>
    {
        void consume(K element);
    }

    private static final long sPollIntervalInMillis = 100L;

    protected final LinkedBlockingDeque<K> mQueue;
    protected volatile boolean mFinish = false;
    private int mRunningActivities = 0;

    /**
     * numActivities is the number of workers that the creator starts on the queue.
     */
    public ConsumerQueue(int queueMaxSize, int numActivities)
    {
        mQueue = new LinkedBlockingDeque<>(queueMaxSize);
    }

    /**
     * Waits while the queue is full.
     */
    public void add(K element) throws InterruptedException
    {
        if (mFinish)
        {
            throw new IllegalStateException("The queue is finished");
        }
        mQueue.putLast(element);
    }

    /**
     * Adds the element only if there is room at once; false otherwise.
     */
    public boolean addIfAvailable(K element) throws InterruptedException
    {
        return !mFinish && mQueue.offerLast(element);
    }

    /**
     * The next element, waiting for one; null once the queue is finished and empty.
     */
    public K pop() throws InterruptedException
    {
        while (true)
        {
            K element = mQueue.pollFirst(sPollIntervalInMillis, TimeUnit.MILLISECONDS);
            if (element != null || mFinish && mQueue.isEmpty())
            {
                return element;
            }
        }
    }

    /**
     * No more elements are taken; returns when the workers have consumed the rest and ended.
     */
    public void finish() throws InterruptedException
    {
        mFinish = true;
        synchronized (this)
        {
            while (mRunningActivities > 0 || !mQueue.isEmpty())
            {
                wait(sPollIntervalInMillis);
            }
        }
    }

    public boolean isStopped()
    {
        return mFinish;
    }

    /**
     * True once the queue is finished, empty and no worker is running.
     */
    public synchronized boolean checkIntegrity()
    {
        return mFinish && mQueue.isEmpty() && mRunningActivities == 0;
    }

    /**
     * The loop of one worker: consumes elements until the queue is finished and empty. An
     * element whose consumer throws is logged and skipped.
     */
    void consumeAll(Consumer<K> consumer)
    {
        synchronized (this)
        {
            ++mRunningActivities;
        }
        try
        {
            K element;
            while ((element = pop()) != null)
            {
                try
                {
                    consumer.consume(element);
                }
                catch (RuntimeException e)
                {
                    ZELog.core.err("Consumer queue element failed: " + ExceptionUtils.getStackTrace(e));
                }
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            synchronized (this)
            {
                --mRunningActivities;
                notifyAll();
            }
        }
    }
}
