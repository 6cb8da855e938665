package com.jalretia.lib.vfs;

/**
 * What a reader reports when it is closed: the number of bytes it handled.
 */
public class IoStats
{
  private final long mBytes;

  public IoStats(long bytes)
  {
    mBytes = bytes;
  }

  public long getBytes()
  {
    return mBytes;
  }
}
