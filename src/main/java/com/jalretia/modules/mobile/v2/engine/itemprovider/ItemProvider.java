package com.jalretia.modules.mobile.v2.engine.itemprovider;

import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.ItemStatus;

/**
 * The changes of one folder since a sync state, split by kind: items new to the device, items
 * changed since they were sent, items gone from the folder, and items that are still there but
 * left the time window (the device drops them without deleting them).
 */
public class ItemProvider
{
  private final List<ItemInfo> mNewItems      = new ArrayList<ItemInfo>();
  private final List<ItemInfo> mModifiedItems = new ArrayList<ItemInfo>();
  private final List<ItemInfo> mDeletedItems  = new ArrayList<ItemInfo>();
  private final List<ItemInfo> mSoftDeleted   = new ArrayList<ItemInfo>();

  /**
   * @param folderItems every item of the folder
   * @param oldestDate  items received before this date (in milliseconds) are out of the window
   */
  public ItemProvider(SyncStateReadable syncState, Map<ItemId, ItemInfo> folderItems, long oldestDate)
  {
    for (Map.Entry<ItemId, ItemInfo> entry : folderItems.entrySet())
    {
      ItemInfo item = entry.getValue();
      boolean inWindow = item.date >= oldestDate;
      if (!syncState.hasItem(entry.getKey()))
      {
        if (inWindow && !syncState.isBadItem(entry.getKey()))
        {
          mNewItems.add(item);
        }
      }
      else if (!inWindow)
      {
        mSoftDeleted.add(item);
      }
      else
      {
        ItemStatus status = syncState.getItem(entry.getKey());
        if (item.sequence > status.sequence)
        {
          mModifiedItems.add(item);
        }
      }
    }
    for (Map.Entry<ItemId, ItemStatus> entry : syncState.getItems().entrySet())
    {
      if (!folderItems.containsKey(entry.getKey()))
      {
        mDeletedItems.add(new ItemInfo(entry.getKey().getItemId(), entry.getValue().sequence, entry.getValue().date));
      }
    }
    mNewItems.sort((a, b) -> Long.compare(b.date, a.date));
  }

  /**
   * New items, newest first.
   */
  public Iterator<ItemInfo> newItemsIterator()
  {
    return mNewItems.iterator();
  }

  public Iterator<ItemInfo> modifiedItemsIterator()
  {
    return mModifiedItems.iterator();
  }

  public Iterator<ItemInfo> deletedItemsIterator()
  {
    return mDeletedItems.iterator();
  }

  public Iterator<ItemInfo> softDeletedItemsIterator()
  {
    return mSoftDeleted.iterator();
  }

  public boolean hasChanges()
  {
    return !mNewItems.isEmpty() || !mModifiedItems.isEmpty() || !mDeletedItems.isEmpty() || !mSoftDeleted.isEmpty();
  }
}
