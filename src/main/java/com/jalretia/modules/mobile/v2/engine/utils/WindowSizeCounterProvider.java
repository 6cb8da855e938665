package com.jalretia.modules.mobile.v2.engine.utils;

import com.google.inject.Singleton;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each Sync a window size counter for its account, with the window size an administrator
 * forced on the account through an account logger.
 */
@Singleton
public class WindowSizeCounterProvider
{
  private final ConcurrentHashMap<String, Integer> mForcedWindowSizes = new ConcurrentHashMap<String, Integer>();

  public WindowSizeCounter provideCounter(String accountName)
  {
    return new WindowSizeCounter(0, getForceWindowSize(accountName));
  }

  public void setForceWindowSize(String accountName, int windowSize)
  {
    mForcedWindowSizes.put(accountName, windowSize);
  }

  /**
   * The window size forced on the account, or 0 when none is.
   */
  public int getForceWindowSize(String accountName)
  {
    Integer windowSize = mForcedWindowSizes.get(accountName);
    return windowSize == null ? 0 : windowSize;
  }

  public void removeWindowSizeFor(String accountName)
  {
    mForcedWindowSizes.remove(accountName);
  }

  public void resetFixedWindows()
  {
    mForcedWindowSizes.clear();
  }
}
