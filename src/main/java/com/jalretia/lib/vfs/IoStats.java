package com.jalretia.lib.vfs;

/**
 * What a reader reports when it is closed.
 */
public class IoStats
{
  public IoStats(long bytes)
  {
  }
}
