package com.jalretia.modules.backup.v2;

import com.jalretia.annotations.VisibleForTesting;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keyed lock registry. An entry stays in the map while anyone holds or waits for that string.
 * Released entries are pooled in the deque.
 */
public class BackupStoreLockManager
{
  private final            ReentrantLock              mManagerLock;
  private final            HashMap<String, BackupLockImpl> mLockMap;
  private final            ArrayDeque<BackupLockImpl> mLockDequeue;

  public BackupStoreLockManager()
  {
    this(new HashMap<String, BackupLockImpl>(16), new ArrayDeque<BackupLockImpl>());
  }

  @VisibleForTesting
  public BackupStoreLockManager(
      HashMap<String, BackupLockImpl> lockMap,
      ArrayDeque<BackupLockImpl> lockDequeue
  )
  {
    mManagerLock = new ReentrantLock();
    mLockMap     = lockMap;
    mLockDequeue = lockDequeue;
  }

  @VisibleForTesting
  public boolean isLocked(String objectString)
  {
    mManagerLock.lock();
    try {
      if (!mLockMap.containsKey(objectString)) {
        return false;
      }

      BackupLockImpl lock = mLockMap.get(objectString);
      // True only if the calling thread holds it. A lock held by another thread gives false.
      return lock.getLock().isHeldByCurrentThread();

    } finally {
      mManagerLock.unlock();
     }
  }

  /**
   * Obtains the lock for the given object string, waiting while it is held by others.
   * Released lock instances are reused.
   */
  public BackupLock lock(String objectString)
  {
    BackupLockImpl lockImp;
    boolean alreadyLocked = false;

    mManagerLock.lock();
    try {
      if (mLockMap.containsKey(objectString)) {
        lockImp = mLockMap.get(objectString);

      } else {
        if (!mLockDequeue.isEmpty()) {
          lockImp = mLockDequeue.pop();
          lockImp.reset(objectString);

        } else {
          lockImp = new BackupLockImpl(this, objectString);
        }
        mLockMap.put(objectString, lockImp);
        //If this lock is a new lock just acquire it
        lockImp.lock();
        alreadyLocked = true;
      }
      // The count includes the holder: one holder plus two blocked callers gives 3. The lock is
      // pooled only when the count drops to zero.
      lockImp.addWaiter();
    } finally {
      mManagerLock.unlock();
    }
    //If the lock is shared with somebody
    //Let's wait for the shared lock
    if (!alreadyLocked) {
      // This waits outside the manager lock, because releaseLock needs that lock to let the holder
      // go.
      lockImp.lock();
    }
    return lockImp;
  }

  public void releaseLock(BackupLockImpl lockImp)
  {
    mManagerLock.lock();
    String objectString = lockImp.getObjectString();
    try {
      if (!mLockMap.containsKey(objectString)) {
        throw new RuntimeException("Asked to release a non-existing lock: " + objectString);
      }
      lockImp.removeWaiter();
      if (!lockImp.hasWaiters()) {
        // Once pooled, any later lock() call, for any string, may reset and reuse this instance.
        mLockMap.remove(objectString);
        //No more waiters: keep the lock for reuse
        mLockDequeue.push(lockImp);
      }

    } finally {
      mManagerLock.unlock();
    }
  }
}
