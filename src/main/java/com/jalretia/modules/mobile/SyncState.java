package com.jalretia.modules.mobile;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.ItemStatus;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

/**
 * The synchronization state of one folder as the previous synchronization engine kept it: the
 * items sent to the device, grouped by the account that owns them, under a key written
 * "account:random:revision:folder". States of the first versions carried no owner and kept the
 * items under the folder alone; migrateToLatestVersion moves them under the mailbox's account.
 */
public class SyncState implements Serializable
{
  private static final long serialVersionUID = 1L;
  private static final int  LATEST_VERSION   = 2;

  private int                                    mVersion;
  private String                                 mOwner;
  private final int                              mRandom;
  private final int                              mRevision;
  private final int                              mFolderId;
  private final long                             mTimeWindow;
  private final Map<String, Map<Integer, ItemStatus>> mItems;

  public SyncState(int version, String owner, int random, int revision, int folderId, long timeWindow,
                   Map<String, Map<Integer, ItemStatus>> items)
  {
    mVersion = version;
    mOwner = owner;
    mRandom = random;
    mRevision = revision;
    mFolderId = folderId;
    mTimeWindow = timeWindow;
    mItems = items;
  }

  /**
   * Upgrades a state written by an older version: the items kept without an owner become the
   * items of the mailbox's account.
   */
  public void migrateToLatestVersion(OperationContext operationContext, Mailbox mailbox)
  {
    if (mVersion >= LATEST_VERSION)
    {
      return;
    }
    if (mOwner == null || mOwner.isEmpty())
    {
      mOwner = mailbox.getAccountId();
    }
    Map<Integer, ItemStatus> unowned = mItems.remove("");
    if (unowned != null)
    {
      mItems.computeIfAbsent(mOwner, owner -> new HashMap<Integer, ItemStatus>()).putAll(unowned);
    }
    mVersion = LATEST_VERSION;
  }

  public Map<String, Map<Integer, ItemStatus>> getAllItems()
  {
    return mItems;
  }

  public String getOwner()
  {
    return mOwner;
  }

  public int getFolderId()
  {
    return mFolderId;
  }

  public int getRandom()
  {
    return mRandom;
  }

  public long getTimeWindow()
  {
    return mTimeWindow;
  }

  /**
   * How many items of the owner's mailbox the device holds.
   */
  public int getLocalItemsCount()
  {
    Map<Integer, ItemStatus> items = mItems.get(mOwner);
    return items == null ? 0 : items.size();
  }

  @Override
  public String toString()
  {
    return mOwner + ":" + mRandom + ":" + mRevision + ":" + mFolderId;
  }
}
