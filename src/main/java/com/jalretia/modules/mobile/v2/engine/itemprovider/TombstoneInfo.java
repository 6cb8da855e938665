package com.jalretia.modules.mobile.v2.engine.itemprovider;

import java.util.List;

/**
 * One tombstone of a mailbox: the items deleted together, the change sequence and the date of the
 * deletion.
 */
public class TombstoneInfo
{
  private final int           mSequence;
  private final long          mDate;
  private final List<Integer> mItemIds;

  public TombstoneInfo(String accountId, int sequence, long date, List<Integer> itemIds)
  {
    mSequence = sequence;
    mDate = date;
    mItemIds = itemIds;
  }

  public int getSequence()
  {
    return mSequence;
  }

  public long getDate()
  {
    return mDate;
  }

  public List<Integer> getItemIds()
  {
    return mItemIds;
  }
}
