package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

/**
 * What the scans recorded about one account: the first and last scan dates and its counts of
 * items and content files.
 */
public class ScanAccountStatistics
{
  public static final String FIRST_SCAN     = "firstScan";
  public static final String LAST_SCAN      = "lastScan";
  public static final String ITEMS          = "items";
  public static final String CONTENT_FILES  = "contentFiles";
  public static final String CONTENT_SIZE   = "contentSize";

  private final Container mStatistics;

  public ScanAccountStatistics()
  {
    this(new ContainerImpl());
  }

  public ScanAccountStatistics(Container statistics)
  {
    mStatistics = statistics;
  }

  /**
   * Records a scan of the account at the given time, with what it wrote.
   */
  public synchronized void addScan(long time, long items, long contentFiles, long contentSize)
  {
    if (!mStatistics.has(FIRST_SCAN))
    {
      mStatistics.putLong(FIRST_SCAN, time);
    }
    mStatistics.putLong(LAST_SCAN, time);
    mStatistics.putLong(ITEMS, mStatistics.optLong(ITEMS, 0L) + items);
    mStatistics.putLong(CONTENT_FILES, mStatistics.optLong(CONTENT_FILES, 0L) + contentFiles);
    mStatistics.putLong(CONTENT_SIZE, mStatistics.optLong(CONTENT_SIZE, 0L) + contentSize);
  }

  public Container getStatistics()
  {
    return mStatistics;
  }
}
