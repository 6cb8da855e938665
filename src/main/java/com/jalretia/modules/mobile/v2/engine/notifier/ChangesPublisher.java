package com.jalretia.modules.mobile.v2.engine.notifier;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wakes the request of a device waiting for changes: when changes are reported for it, or when
 * the wait is aborted (a new request of the same device, the device removed or suspended).
 */
@Singleton
public class ChangesPublisher
{
  /**
   * One wait of one device.
   */
  public static class Waiter
  {
    private boolean mAborted  = false;
    private boolean mNotified = false;

    /**
     * Waits until notified, aborted or the timeout passes.
     *
     * @return false when the wait was aborted
     */
    public synchronized boolean await(long timeoutMillis) throws InterruptedException
    {
      long end = System.currentTimeMillis() + timeoutMillis;
      long remaining = timeoutMillis;
      while (!mAborted && !mNotified && remaining > 0)
      {
        wait(remaining);
        remaining = end - System.currentTimeMillis();
      }
      mNotified = false;
      return !mAborted;
    }

    public synchronized boolean isAborted()
    {
      return mAborted;
    }

    synchronized void notifyChanges()
    {
      mNotified = true;
      notifyAll();
    }

    synchronized void abort()
    {
      mAborted = true;
      notifyAll();
    }
  }

  private final Map<ObserverKey, Waiter> mWaiters = new ConcurrentHashMap<ObserverKey, Waiter>();

  /**
   * Starts a wait for the device, aborting the one it already had.
   */
  public Waiter register(ObserverKey key)
  {
    Waiter waiter = new Waiter();
    Waiter previous = mWaiters.put(key, waiter);
    if (previous != null)
    {
      previous.abort();
    }
    return waiter;
  }

  public void unregister(ObserverKey key, Waiter waiter)
  {
    mWaiters.remove(key, waiter);
  }

  public void publish(ObserverKey key)
  {
    Waiter waiter = mWaiters.get(key);
    if (waiter != null)
    {
      waiter.notifyChanges();
    }
  }

  public void abort(ObserverKey key)
  {
    Waiter waiter = mWaiters.remove(key);
    if (waiter != null)
    {
      waiter.abort();
    }
  }
}
