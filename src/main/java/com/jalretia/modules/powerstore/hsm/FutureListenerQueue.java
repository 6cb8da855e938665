/*
 * Limits how many futures are pending and dispatches their completion to per-future listeners.
 * waitQueueOperation blocks while more than CONCURRENT_FS_OPERATIONS futures are pending, records
 * the future with its listener, then subscribes this queue to it. Completion removes the entry,
 * wakes waiters, and invokes the recorded listener. waitAllOperations blocks until the map is
 * empty.
 */
package com.jalretia.modules.powerstore.hsm;

import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.FutureListener;

import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FutureListenerQueue implements FutureListener<Object, Exception>
{
  private final int CONCURRENT_FS_OPERATIONS = 10;

  private final HashMap<Future, FutureListener> mOperationQueue;
  private final Lock mLock;
  private final Condition mCondition;

  public FutureListenerQueue() {
    mOperationQueue = new HashMap<>();
    mLock = new ReentrantLock();
    mCondition = mLock.newCondition();
  }

  @Override
  public void operationComplete(Future<Object, Exception> future) throws Exception {

    FutureListener futureListener;

    mLock.lock();
    try {
      futureListener = mOperationQueue.remove(future);
      mCondition.signalAll();
    } finally {
      mLock.unlock();
    }

    if(futureListener != null) {
      // Invoked after unlocking so a slow listener does not block other completions or waiters.
      futureListener.operationComplete(future);
    }
  }

  public void waitQueueOperation(Future future, FutureListener futureListener) throws InterruptedException
  {
    mLock.lock();
    try {
      while(mOperationQueue.size() > CONCURRENT_FS_OPERATIONS) {
        mCondition.await();
      }
      mOperationQueue.put(future, futureListener);
    } finally {
      mLock.unlock();
    }

    // Subscribing after the entry is stored means even an already-completed future finds and
    // removes its entry.
    future.addListener(this);
  }

  public void waitAllOperations() throws InterruptedException
  {
    mLock.lock();
    try {
      while(!mOperationQueue.isEmpty()) {
        mCondition.await();
      }
    } finally {
      mLock.unlock();
    }
  }
}
