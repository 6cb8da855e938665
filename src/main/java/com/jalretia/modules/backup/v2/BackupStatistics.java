package com.jalretia.modules.backup.v2;

import com.google.inject.Singleton;

import java.util.concurrent.atomic.AtomicLong;

/**
 * What was copied into the backup outside of the scans (coherency fixes): items and contents.
 */
@Singleton
public class BackupStatistics
{
  private final AtomicLong mWrittenItems    = new AtomicLong();
  private final AtomicLong mWrittenContents = new AtomicLong();

  public void incrementWrittenItems()
  {
    mWrittenItems.incrementAndGet();
  }

  public void incrementWrittenContents()
  {
    mWrittenContents.incrementAndGet();
  }

  public long getCountWrittenItems()
  {
    return mWrittenItems.get();
  }

  public long getCountWrittenContents()
  {
    return mWrittenContents.get();
  }
}
