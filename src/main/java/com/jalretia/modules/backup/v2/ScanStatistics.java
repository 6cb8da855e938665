/*
 * Holds the counters and dates of one scan of a backup store and round-trips them through a
 * Container. The constructor loads every counter from the container and getStatistics writes them
 * back under the same keys, so a saved container passed to a new instance restores them. Scan
 * workers call the increment methods concurrently without a lock because each counter is an
 * AtomicLong. The synchronized methods guard only the container and the start time. A scan calls
 * reset first, then the increments, then update before getStatistics so that the saved rate is
 * current.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one scan of a store, kept in the store as a container (see getStatistics) so that
 * the next scan and the info commands read them back.
 */
public class ScanStatistics
{
  /**
   * Keys for the non-counter entries. The counter keys are string literals repeated in the
   * constructor and in getStatistics, and the two lists must stay identical or a counter would not
   * survive a save and reload.
   */
  public static final String BACKUP_PATH         = "backupPath";
  public static final String START_TIME          = "startTime";
  public static final String LAST_UPDATE         = "lastUpdate";
  public static final String LAST_SCAN           = "lastScan";
  public static final String LAST_DEEP_SCAN      = "lastDeepScan";
  public static final String LAST_SCAN_STATUS    = "lastScanStatus";
  public static final String LAST_DEEP_SCAN_STATUS = "lastDeepScanStatus";
  public static final String LAST_ACCOUNT        = "lastAccount";
  public static final String LAST_ZIMBRA_VERSION = "lastZimbraVersion";

  /**
   * Atomic so that the unsynchronized increment methods can be called from many scan threads at
   * once without losing counts.
   */
  private final AtomicLong mCheckedAccounts       = new AtomicLong();
  /**
   * Not counted by increments: setCountLocalActiveAccounts overwrites it, and reset leaves it as
   * it is.
   */
  private final AtomicLong mActiveAccounts        = new AtomicLong();
  private final AtomicLong mNewAccounts           = new AtomicLong();
  private final AtomicLong mUpdatedAccounts       = new AtomicLong();
  private final AtomicLong mDeletedAccounts       = new AtomicLong();
  private final AtomicLong mSkippedAccountsByCOS  = new AtomicLong();
  private final AtomicLong mCheckedItems          = new AtomicLong();
  private final AtomicLong mNewItems              = new AtomicLong();
  private final AtomicLong mUpdatedItems          = new AtomicLong();
  private final AtomicLong mDeletedItems          = new AtomicLong();
  private final AtomicLong mSkippedItems          = new AtomicLong();
  private final AtomicLong mDigests               = new AtomicLong();
  private final AtomicLong mIOErrors              = new AtomicLong();
  private final AtomicLong mSkippedFiles          = new AtomicLong();
  private final AtomicLong mItemsPerSecond        = new AtomicLong();

  /**
   * Both the source read at construction and the sink written by every setter and by
   * getStatistics. The same instance is returned to callers, so they see later writes.
   */
  private final Container mContainer;
  /**
   * Set at construction and by reset; update measures elapsed time from it. Only reset writes it
   * to the container as START_TIME.
   */
  private       long      mStartTime;

  public ScanStatistics()
  {
    this(new ContainerImpl());
  }

  /**
   * Starts from the statistics a store kept.
   */
  public ScanStatistics(Container container)
  {
    mContainer = container;
    // The start time is taken as construction time, not read from any startTime stored in the
    // container.
    mStartTime = System.currentTimeMillis();
    // A missing key yields 0, so the no-argument constructor (empty container) starts every
    // counter at zero.
    mCheckedAccounts.set(container.optLong("numCheckedAccounts", 0L));
    mActiveAccounts.set(container.optLong("numActiveBackupedAccounts", 0L));
    mNewAccounts.set(container.optLong("numNewAccounts", 0L));
    mUpdatedAccounts.set(container.optLong("numUpAccounts", 0L));
    mDeletedAccounts.set(container.optLong("numDeletedAccounts", 0L));
    mSkippedAccountsByCOS.set(container.optLong("numSkippedAccountsByCOS", 0L));
    mCheckedItems.set(container.optLong("numCheckedItems", 0L));
    mNewItems.set(container.optLong("numNewItems", 0L));
    mUpdatedItems.set(container.optLong("numUpItems", 0L));
    mDeletedItems.set(container.optLong("numDeletedItems", 0L));
    mSkippedItems.set(container.optLong("numSkippedItems", 0L));
    mDigests.set(container.optLong("numContentFiles", 0L));
    mIOErrors.set(container.optLong("numIOErrors", 0L));
    mSkippedFiles.set(container.optLong("numSkippedFiles", 0L));
    mItemsPerSecond.set(container.optLong("itemsPerSecond", 0L));
  }

  /**
   * Zeroes the counters for a new scan; the path and the dates of earlier scans stay.
   */
  public synchronized void reset()
  {
    // Lists every counter except mActiveAccounts, which keeps the last value given to
    // setCountLocalActiveAccounts.
    for (AtomicLong counter : new AtomicLong[] {
      mCheckedAccounts, mNewAccounts, mUpdatedAccounts, mDeletedAccounts, mSkippedAccountsByCOS,
      mCheckedItems, mNewItems, mUpdatedItems, mDeletedItems, mSkippedItems, mDigests, mIOErrors,
      mSkippedFiles, mItemsPerSecond})
    {
      counter.set(0L);
    }
    mStartTime = System.currentTimeMillis();
    // Stored so that the container also records when the current scan began.
    mContainer.putLong(START_TIME, mStartTime);
  }

  /**
   * Recomputes the rate from the items checked since reset.
   */
  public synchronized void update()
  {
    long now = System.currentTimeMillis();
    // Integer seconds, floored at 1 so the division never hits zero: 800 ms gives 1 s, and 2500 ms
    // gives 2 s, so 9000 checked items give 4500 per second. Until reset is called, mCheckedItems
    // still holds the count the constructor loaded.
    long seconds = Math.max(1L, (now - mStartTime) / 1000L);
    mItemsPerSecond.set(mCheckedItems.get() / seconds);
    mContainer.putLong(LAST_UPDATE, now);
  }

  /**
   * Copies each counter into the container and returns that same container, not a copy. It does
   * not call update, so itemsPerSecond is whatever update last computed.
   */
  public synchronized Container getStatistics()
  {
    mContainer.putLong("numCheckedAccounts", mCheckedAccounts.get());
    mContainer.putLong("numActiveBackupedAccounts", mActiveAccounts.get());
    mContainer.putLong("numNewAccounts", mNewAccounts.get());
    mContainer.putLong("numUpAccounts", mUpdatedAccounts.get());
    mContainer.putLong("numDeletedAccounts", mDeletedAccounts.get());
    mContainer.putLong("numSkippedAccountsByCOS", mSkippedAccountsByCOS.get());
    mContainer.putLong("numCheckedItems", mCheckedItems.get());
    mContainer.putLong("numNewItems", mNewItems.get());
    mContainer.putLong("numUpItems", mUpdatedItems.get());
    mContainer.putLong("numDeletedItems", mDeletedItems.get());
    mContainer.putLong("numSkippedItems", mSkippedItems.get());
    mContainer.putLong("numContentFiles", mDigests.get());
    mContainer.putLong("numIOErrors", mIOErrors.get());
    mContainer.putLong("numSkippedFiles", mSkippedFiles.get());
    mContainer.putLong("itemsPerSecond", mItemsPerSecond.get());
    return mContainer;
  }

  /**
   * Same result as getStatistics, including the copy of the counters into the container.
   */
  public Container getContainer()
  {
    return getStatistics();
  }

  /**
   * Records the end of a scan: its date and status ("success" ...).
   */
  public synchronized void setScanResult(boolean deep, String status)
  {
    // The deep flag picks which key pair is written, so a normal scan and a deep scan each keep
    // their own date and status without overwriting the other.
    mContainer.putLong(deep ? LAST_DEEP_SCAN : LAST_SCAN, System.currentTimeMillis());
    mContainer.putString(deep ? LAST_DEEP_SCAN_STATUS : LAST_SCAN_STATUS, status);
  }

  /**
   * The version of the mail server the last scan read, which a restore on another server needs.
   */
  public synchronized void setLastZimbraVersion(String version)
  {
    mContainer.putString(LAST_ZIMBRA_VERSION, version);
  }

  public synchronized void setBackupPath(String backupPath)
  {
    mContainer.putString(BACKUP_PATH, backupPath);
  }

  public synchronized String getBackupPath()
  {
    // An empty string when no path was ever set.
    return mContainer.optString(BACKUP_PATH, "");
  }

  public synchronized void setLastAccount(String accountName)
  {
    mContainer.putString(LAST_ACCOUNT, accountName);
  }

  /**
   * Overwrites rather than adds, and is unsynchronized because the AtomicLong set is atomic on its
   * own.
   */
  public void setCountLocalActiveAccounts(long count)
  {
    mActiveAccounts.set(count);
  }

  public void incrementCheckedAccounts()
  {
    mCheckedAccounts.incrementAndGet();
  }

  public void incrementNewAccounts()
  {
    mNewAccounts.incrementAndGet();
  }

  public void incrementUpdatedAccounts()
  {
    mUpdatedAccounts.incrementAndGet();
  }

  public void incrementDeletedAccounts()
  {
    mDeletedAccounts.incrementAndGet();
  }

  public void incrementSkippedAccountsByCOS()
  {
    mSkippedAccountsByCOS.incrementAndGet();
  }

  public void incrementCheckedItems()
  {
    mCheckedItems.incrementAndGet();
  }

  public void incrementNewItems()
  {
    mNewItems.incrementAndGet();
  }

  public void incrementUpdatedItems()
  {
    mUpdatedItems.incrementAndGet();
  }

  public void incrementDeletedItems()
  {
    mDeletedItems.incrementAndGet();
  }

  public void incrementSkippedItems()
  {
    mSkippedItems.incrementAndGet();
  }

  public void incrementDigests()
  {
    mDigests.incrementAndGet();
  }

  public void incrementIOErrors()
  {
    mIOErrors.incrementAndGet();
  }

  public void incrementSkippedFiles()
  {
    mSkippedFiles.incrementAndGet();
  }

  /**
   * The getters read without a lock, so several getters called in a row may reflect different
   * moments of a running scan.
   */
  public long getCountCheckedAccounts()
  {
    return mCheckedAccounts.get();
  }

  public long getCountNewAccounts()
  {
    return mNewAccounts.get();
  }

  public long getCountUpdatedAccounts()
  {
    return mUpdatedAccounts.get();
  }

  public long getCountDeletedAccounts()
  {
    return mDeletedAccounts.get();
  }

  public long getCountSkippedAccountsByCOS()
  {
    return mSkippedAccountsByCOS.get();
  }

  public long getCountCheckedItems()
  {
    return mCheckedItems.get();
  }

  public long getCountNewItems()
  {
    return mNewItems.get();
  }

  public long getCountUpdatedItems()
  {
    return mUpdatedItems.get();
  }

  public long getCountDeletedItems()
  {
    return mDeletedItems.get();
  }

  public long getCountSkippedItems()
  {
    return mSkippedItems.get();
  }

  public long getCountDigests()
  {
    return mDigests.get();
  }

  public long getCountIOErrors()
  {
    return mIOErrors.get();
  }

  public long getCountSkippedFiles()
  {
    return mSkippedFiles.get();
  }

  public long getCountItemsPerSecond()
  {
    return mItemsPerSecond.get();
  }
}
