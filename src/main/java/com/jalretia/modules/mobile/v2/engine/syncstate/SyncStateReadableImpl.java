/*
 * Holds the sync state of one folder; its fields never change after construction. The constructor
 * copies the item map and the bad-item set, and the getters hand out read-only views.
 * createWithTimeWindow and createWritableSyncState derive new states from it and leave this one
 * untouched. Equality and hash cover only the key, folder type, items, bad items and last commit.
 */
package com.jalretia.modules.mobile.v2.engine.syncstate;

import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.ItemStatus;
import org.openzal.zal.lib.Clock;

/**
 * A sync state as read from the store, or made for a folder the device starts to synchronize.
 */
public class SyncStateReadableImpl implements SyncStateReadable
{
  private final SyncStateKey            mKey;
  private final Map<ItemId, ItemStatus> mItems;
  private final Set<ItemId>             mBadItems;
  private final byte                    mFolderType;
  private final String                  mLastJalretiaCommit;
  private final int                     mSequence;
  private final long                    mLastModification;
  private final long                    mTimeWindow;
  /**
   * SyncStateCodec never writes this flag, so every state it decodes carries false.
   */
  private final boolean                 mFirstOptimizedQuery;
  private final SupportedSync           mSupportedSync;
  private final boolean                 mPartiallySynchronized;

  public SyncStateReadableImpl(
    SyncStateKey key,
    Map<ItemId, ItemStatus> items,
    Set<ItemId> badItems,
    byte folderType,
    String lastJalretiaCommit,
    int sequence,
    long lastModification,
    long timeWindow,
    boolean firstOptimizedQuery,
    SupportedSync supportedSync,
    boolean partiallySynchronized
  )
  {
    mKey = key;
    // Copies, so later changes to the caller's map or set do not reach this state.
    mItems = new HashMap<ItemId, ItemStatus>(items);
    mBadItems = new HashSet<ItemId>(badItems);
    mFolderType = folderType;
    mLastJalretiaCommit = lastJalretiaCommit;
    mSequence = sequence;
    mLastModification = lastModification;
    mTimeWindow = timeWindow;
    mFirstOptimizedQuery = firstOptimizedQuery;
    mSupportedSync = supportedSync;
    mPartiallySynchronized = partiallySynchronized;
  }

  @Override
  public SyncStateKey key()
  {
    return mKey;
  }

  @Override
  public ItemId getFolderId()
  {
    return mKey.getFolderId();
  }

  @Override
  public byte getFolderType()
  {
    return mFolderType;
  }

  @Override
  public Map<ItemId, ItemStatus> getItems()
  {
    // Read-only views over the copies; trying to change one throws UnsupportedOperationException.
    return Collections.unmodifiableMap(mItems);
  }

  @Override
  public Set<ItemId> getBadItems()
  {
    return Collections.unmodifiableSet(mBadItems);
  }

  @Override
  public boolean hasItem(ItemId itemId)
  {
    return mItems.containsKey(itemId);
  }

  @Nonnull
  @Override
  public ItemStatus getItem(ItemId itemId)
  {
    // An absent item throws here instead of returning null; use hasItem first when the item may be
    // missing.
    ItemStatus itemStatus = mItems.get(itemId);
    if (itemStatus == null)
    {
      throw new RuntimeException("Item " + itemId + " is not in the sync state");
    }
    return itemStatus;
  }

  @Override
  public boolean isBadItem(ItemId itemId)
  {
    return mBadItems.contains(itemId);
  }

  @Override
  public boolean itemsHasChanged(SyncStateReadable syncStateReadable)
  {
    // Only the item maps are compared, so a change in the bad items alone, or in the sequence
    // alone, reads as unchanged.
    return !mItems.equals(syncStateReadable.getItems());
  }

  @Override
  public int getSequence()
  {
    return mSequence;
  }

  @Override
  public long getLastModification()
  {
    return mLastModification;
  }

  @Override
  public long getTimeWindow()
  {
    return mTimeWindow;
  }

  @Override
  public String getLastJalretiaCommit()
  {
    return mLastJalretiaCommit;
  }

  @Override
  public boolean isPartiallySynchronized()
  {
    return mPartiallySynchronized;
  }

  @Override
  public boolean firstOptmizedQuery()
  {
    return mFirstOptimizedQuery;
  }

  @Override
  public SupportedSync getSupported()
  {
    return mSupportedSync;
  }

  @Override
  public boolean isGhosted(SupportedSync.SupportedCalendar field, EasVersion version)
  {
    // A calendar field is ghosted when SupportedSync isEmpty or does not list that field. For a
    // version that lessThan(16) accepts, that is the answer. For any other version, a false
    // hasSupported flag ghosts every field as well.
    boolean isGhosted = mSupportedSync.isEmpty() || !mSupportedSync.getSupportedCalendar().contains(field);
    if (version.lessThan(16))
    {
      return isGhosted;
    }
    return isGhosted || !mSupportedSync.hasSupported();
  }

  @Override
  public boolean isGhosted(SupportedSync.SupportedContact field)
  {
    // Contact fields follow only the list rule, whatever the version.
    return mSupportedSync.isEmpty() || !mSupportedSync.getSupportedContact().contains(field);
  }

  @Override
  public SyncStateReadable createWithTimeWindow(long timeWindow)
  {
    // Passing mItems and mBadItems directly is enough, because the constructor copies them.
    return new SyncStateReadableImpl(mKey, mItems, mBadItems, mFolderType, mLastJalretiaCommit, mSequence,
      mLastModification, timeWindow, mFirstOptimizedQuery, mSupportedSync, mPartiallySynchronized);
  }

  @Override
  public SyncStateWritable createWritableSyncState(Clock clock)
  {
    // A revision-0 key, such as the one "0" decodes to, becomes revision 1. The writable state is
    // built without this state as its original and without the partial flag.
    if (mKey.getRevision() == 0)
    {
      // a state the device starts from has nothing to fall back on
      SyncStateWritableImpl first = new SyncStateWritableImpl(
        mKey.incrementRevision(),
        new HashMap<ItemId, ItemStatus>(mItems),
        new HashSet<ItemId>(mBadItems),
        mFolderType,
        mLastJalretiaCommit,
        mSequence,
        clock.now(),
        mSupportedSync
      );
      // Neither writable constructor takes a time window, so it is carried over with the setter.
      first.setTimeWindow(mTimeWindow);
      return first;
    }
    // Otherwise the key moves up one revision, so acc:5:3:f becomes acc:5:4:f, and this state is
    // passed in as the original. Both branches hand the writable fresh copies of the items and bad
    // items and stamp it with clock.now().
    SyncStateWritableImpl writable = new SyncStateWritableImpl(
      mKey.incrementRevision(),
      new HashMap<ItemId, ItemStatus>(mItems),
      new HashSet<ItemId>(mBadItems),
      mFolderType,
      mLastJalretiaCommit,
      this,
      mSequence,
      clock.now(),
      mSupportedSync,
      mPartiallySynchronized
    );
    writable.setTimeWindow(mTimeWindow);
    return writable;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof SyncStateReadable))
    {
      return false;
    }
    SyncStateReadable that = (SyncStateReadable) o;
    // Sequence, last modification, time window, supported fields and both flags are left out, so
    // states that differ only in those are equal.
    return mFolderType == that.getFolderType() && mBadItems.equals(that.getBadItems())
      && mItems.equals(that.getItems()) && mKey.equals(that.key())
      && mLastJalretiaCommit.equals(that.getLastJalretiaCommit());
  }

  @Override
  public int hashCode()
  {
    // Uses the same five fields as equals, so two equal instances of this class hash alike.
    int result = mKey.hashCode();
    result = 31 * result + mItems.hashCode();
    result = 31 * result + mBadItems.hashCode();
    result = 31 * result + mFolderType;
    result = 31 * result + mLastJalretiaCommit.hashCode();
    return result;
  }
}
