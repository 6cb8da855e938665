package com.jalretia.modules.mobile.v2.engine.utils;

/**
 * Counts the items sent to a device in one Sync, across its collections, and holds the window
 * size forced for the account by an administrator (0 when none is).
 */
public class WindowSizeCounter
{
  private int       mCount;
  private final int mForcedWindowSize;

  public WindowSizeCounter(int count)
  {
    this(count, 0);
  }

  public WindowSizeCounter(int count, int forcedWindowSize)
  {
    mCount = count;
    mForcedWindowSize = forcedWindowSize;
  }

  public synchronized int get()
  {
    return mCount;
  }

  public synchronized void set(int count)
  {
    mCount = count;
  }

  public synchronized void add(int items)
  {
    mCount += items;
  }

  /**
   * The window size to use: the forced one when there is one, else the one the device asked for.
   */
  public int getWindowSize(int requested)
  {
    return mForcedWindowSize > 0 ? mForcedWindowSize : requested;
  }
}
