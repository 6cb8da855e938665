package com.jalretia.modules.backup.v2;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock of BackupStoreLockManager for one object string, with the count of those holding or
 * waiting for it; released instances are reused for other strings.
 */
public class BackupLockImpl implements BackupLock
{
  private final BackupStoreLockManager mManager;
  private final ReentrantLock          mLock;
  private       String                 mObjectString;
  private       int                    mWaiters;

  public BackupLockImpl(BackupStoreLockManager manager, String objectString)
  {
    mManager = manager;
    mObjectString = objectString;
    mLock = new ReentrantLock();
    mWaiters = 0;
  }

  public void reset(String objectString)
  {
    mObjectString = objectString;
    mWaiters = 0;
  }

  public String getObjectString()
  {
    return mObjectString;
  }

  public ReentrantLock getLock()
  {
    return mLock;
  }

  void lock()
  {
    mLock.lock();
  }

  void addWaiter()
  {
    ++mWaiters;
  }

  void removeWaiter()
  {
    --mWaiters;
  }

  boolean hasWaiters()
  {
    return mWaiters > 0;
  }

  @Override
  public void unlock()
  {
    mManager.releaseLock(this);
    mLock.unlock();
  }
}
