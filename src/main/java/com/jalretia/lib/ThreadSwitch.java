package com.jalretia.lib;

import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadSwitch
{
  private final ReentrantLock mLock      = new ReentrantLock();
  private final Condition     mCondition = mLock.newCondition();

  /**
   * Starts closed. Only false is ever set, so once waitNoLongerNecessary runs, all current and
   * later waits return immediately.
   */
  private boolean mWait = true;

  @Inject
  public ThreadSwitch()
  {
  }

  /**
   * Force the waiting threads to no longer wait
   */
  public void waitNoLongerNecessary()
  {
    setWait(false);
  }

  private void setWait(
    boolean wait
  )
  {
    mLock.lock();
    try {
      mWait = wait;
      mCondition.signalAll();
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Waits if necessary
   */
  public void waitIfNecessary()
  {
    mLock.lock();
    try {
      // The loop guards against spurious wakeups. An interrupt ends the wait and the interrupt
      // status is restored; otherwise only waitNoLongerNecessary releases the thread.
      while(mWait) {
        try {
          mCondition.await();
        } catch(InterruptedException ignore) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Waits if necessary for at most the given time
   *
   * @param timeout - the maximum time to wait in milliseconds
   * @return {@code false} if the waiting time detectably elapsed
   *         before return from the method, else {@code true}
   */
  public boolean waitIfNecessary(long timeout)
  {
    mLock.lock();
    try {
      if(!mWait)
        return true;

      try {
        // A single await with no loop. True means it was woken before the timeout, not necessarily
        // that mWait is now false. An interrupt gives false.
        return mCondition.await(timeout, TimeUnit.MILLISECONDS);
      } catch(InterruptedException ignore) {
        Thread.currentThread().interrupt();
      }

      return false;
    } finally {
      mLock.unlock();
    }
  }
}
