package com.jalretia.lib;

import java.util.concurrent.locks.Lock;

/**
 * Holds a lock for the scope of a try-with-resources block: locked when created, unlocked when
 * closed.
 */
public class Guard implements AutoCloseable
{
  private final Lock mLock;

  public Guard(Lock lock)
  {
    mLock = lock;
    mLock.lock();
  }

  @Override
  public void close()
  {
    mLock.unlock();
  }
}
