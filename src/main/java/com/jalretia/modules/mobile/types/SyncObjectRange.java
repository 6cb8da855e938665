package com.jalretia.modules.mobile.types;

import java.io.Serializable;

/**
 * A range of results as devices ask for it ("0-99"): where it starts and how many it holds.
 */
public class SyncObjectRange implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final int mStart;
  private final int mLimit;

  public SyncObjectRange(int start, int limit)
  {
    mStart = start;
    mLimit = limit;
  }

  /**
   * @throws NumberFormatException when the range is not "first-last"
   */
  public static SyncObjectRange fromString(String range)
  {
    String[] bounds = range.trim().split("-", 2);
    int start = Integer.parseInt(bounds[0].trim());
    int end = bounds.length > 1 ? Integer.parseInt(bounds[1].trim()) : start;
    return new SyncObjectRange(start, Math.max(0, end - start + 1));
  }

  public int getStart()
  {
    return mStart;
  }

  public int getLimit()
  {
    return mLimit;
  }
}
