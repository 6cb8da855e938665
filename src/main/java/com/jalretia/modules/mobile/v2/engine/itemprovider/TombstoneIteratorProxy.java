package com.jalretia.modules.mobile.v2.engine.itemprovider;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.openzal.zal.ItemInfo;

/**
 * Gives each item id of a series of tombstones as one deleted item, with the sequence and date of
 * its tombstone.
 */
public class TombstoneIteratorProxy implements Iterator<ItemInfo>
{
  private final Iterator<TombstoneInfo> mTombstones;
  private TombstoneInfo                 mCurrent;
  private Iterator<Integer>             mIds;

  public TombstoneIteratorProxy(Iterator<TombstoneInfo> tombstones)
  {
    mTombstones = tombstones;
  }

  @Override
  public boolean hasNext()
  {
    while ((mIds == null || !mIds.hasNext()) && mTombstones.hasNext())
    {
      mCurrent = mTombstones.next();
      mIds = mCurrent.getItemIds().iterator();
    }
    return mIds != null && mIds.hasNext();
  }

  @Override
  public ItemInfo next()
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    return new ItemInfo(mIds.next(), mCurrent.getSequence(), mCurrent.getDate());
  }
}
