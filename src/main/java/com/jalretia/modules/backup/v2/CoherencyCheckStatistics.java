/*
 * Counters for a coherency check that run while the check is in progress and may be updated from
 * several threads. The three counts are AtomicLongs, so concurrent increments are not lost. The
 * active-account count and the last account are volatile values that each setter overwrites.
 * getStatistics reads every field on its own into a new container, so the values are not one
 * consistent snapshot.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of a coherency check, shown while it runs.
 */
public class CoherencyCheckStatistics
{
  private final AtomicLong mCheckedAccounts = new AtomicLong();
  private final AtomicLong mCheckedItems    = new AtomicLong();
  private final AtomicLong mCheckedDigests  = new AtomicLong();
  private volatile long    mActiveAccounts  = 0L;
  /**
   * Starting from "" means getStatistics never stores null before the first setLastAccount.
   */
  private volatile String  mLastAccount     = "";

  public void incrementCheckedAccounts()
  {
    mCheckedAccounts.incrementAndGet();
  }

  public void incrementCheckedItems()
  {
    mCheckedItems.incrementAndGet();
  }

  public void incrementCheckedDigests()
  {
    mCheckedDigests.incrementAndGet();
  }

  public long getCountCheckedDigests()
  {
    return mCheckedDigests.get();
  }

  public void setCountLocalActiveAccounts(long count)
  {
    mActiveAccounts = count;
  }

  public void setLastAccount(String lastAccount)
  {
    mLastAccount = lastAccount;
  }

  public Container getStatistics()
  {
    Container container = new ContainerImpl();
    container.putLong("numCheckedAccounts", mCheckedAccounts.get());
    // Reports the value last given to setCountLocalActiveAccounts, and 0 before that.
    container.putLong("numActiveBackupedAccounts", mActiveAccounts);
    container.putLong("numCheckedItems", mCheckedItems.get());
    container.putLong("numCheckedDigests", mCheckedDigests.get());
    container.putString("lastAccount", mLastAccount);
    return container;
  }
}
