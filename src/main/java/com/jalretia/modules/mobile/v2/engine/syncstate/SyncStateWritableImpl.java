/*
 * Keeps a mutable sync state for one folder: per-item statuses, bad items, the last commit string,
 * sequence, time window and supported-sync settings, all read back through the same readable
 * interface it implements. The map and set passed to a constructor are stored by reference and
 * changed in place by addItem, removeItem, addBadItem and resetBadItems, so the caller's
 * collections see every change. An optional original readable state links this copy to the state
 * it came from; its accessors throw when none was given. Equality and hashing use only folder
 * type, bad items, item map, key and commit.
 */
package com.jalretia.modules.mobile.v2.engine.syncstate;

import com.jalretia.modules.mobile.easfilter.EasVersion;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.openzal.zal.ItemStatus;
import org.openzal.zal.lib.Clock;

public class SyncStateWritableImpl implements SyncStateWritable
{

  private final SyncStateKey              mKey;
  private final Map<ItemId, ItemStatus>   mItemStatusMap;
  private final Set<ItemId>               mBadItems;
  private final long                      mLastModification;
  private       boolean                   mIsPartiallySynchronized;
  private final byte                      mFolderType;
  private       String                    mLastJalretiaCommit;
  private final SyncStateReadable         mOriginalState;
  private       int                       mSequence;
  private       long                      mTimeWindow;
  /**
   * True only when the sequence was zero just before the latest setSequence call; every
   * setSequence call recomputes it.
   */
  private       boolean                   mFirstOptmizedQuery           = false;
  private       SupportedSync             mSupportedSyncs               = new SupportedSync();

  public SyncStateWritableImpl(
      SyncStateKey key,
      Map<ItemId, ItemStatus> itemStatusMap,
      Set<ItemId> badItems,
      byte folderType,
      String lastJalretiaCommit,
      SyncStateReadable originalState,
      int sequence,
      long lastModification,
      SupportedSync supportedSyncs,
      boolean isPartiallySynchronized)
  {
    mKey = key;
    mItemStatusMap = itemStatusMap;
    mBadItems = badItems;
    mFolderType = folderType;
    mLastJalretiaCommit = lastJalretiaCommit;
    mOriginalState = originalState;
    mSequence = sequence;
    mLastModification = lastModification;
    mSupportedSyncs = supportedSyncs;
    mIsPartiallySynchronized = isPartiallySynchronized;
  }

  /**
   * Builds a state with no original, so hasOriginal is false and setSupportedSync can replace the
   * supported syncs; partial synchronization starts false and the time window starts at zero.
   */
  public SyncStateWritableImpl(
      SyncStateKey key,
      Map<ItemId, ItemStatus> itemStatusMap,
      Set<ItemId> badItems,
      byte folderType,
      String lastJalretiaCommit,
      int sequence,
      long lastModification,
      SupportedSync supportedSyncs)
  {
    mKey = key;
    mItemStatusMap = itemStatusMap;
    mBadItems = badItems;
    mFolderType = folderType;
    mLastJalretiaCommit = lastJalretiaCommit;
    mSequence = sequence;
    mLastModification = lastModification;
    mIsPartiallySynchronized = false;
    mOriginalState = null;
    mSupportedSyncs = supportedSyncs;
  }

  @Override
  public boolean hasOriginal()
  {
    return mOriginalState != null;
  }

  @Override
  public SyncStateKey originalKey()
  {
    // Throws an unchecked exception when no original was supplied, so callers need hasOriginal
    // first.
    if (mOriginalState == null)
    {
      throw new RuntimeException();
    }
    return mOriginalState.key();
  }

  @Override
  public SyncStateReadable getOriginalState()
  {
    if (mOriginalState == null)
    {
      throw new RuntimeException();
    }
    return mOriginalState;
  }

  @Override
  public void addItem(ItemId itemId, int sequence, long milliseconds)
  {
    mItemStatusMap.put(itemId, new ItemStatus(sequence, milliseconds));
  }

  @Override
  public void removeItem(ItemId itemId)
  {
    mItemStatusMap.remove(itemId);
  }

  @Override
  public void addBadItem(ItemId badItem)
  {
    mBadItems.add(badItem);
  }

  @Override
  public boolean resetBadItems(String currentCommit)
  {
    boolean changed = false;
    // Bad items belong to the commit they were recorded under: with stored commit A and
    // currentCommit B, the commit becomes B, the set is emptied and true is returned, while a
    // second call with B returns false. The stored commit must not be null here.
    if (!mLastJalretiaCommit.equals(currentCommit))
    {
      changed = true;
      mLastJalretiaCommit = currentCommit;
      mBadItems.clear();
    }
    return changed;
  }

  @Override
  public void setSequence(int lastSequence)
  {
    // Captures whether the old sequence was zero before overwriting it: starting at 0,
    // setSequence(5) makes firstOptmizedQuery true, and a later setSequence(7) makes it false
    // again.
    mFirstOptmizedQuery = mSequence == 0;
    mSequence = lastSequence;
  }

  @Override
  public SyncStateWritable setTimeWindow(long timeWindow)
  {
    mTimeWindow = timeWindow;
    return this;
  }

  @Override
  public void setSupportedSync(SupportedSync supportedSync)
  {
    // Only states with no original take a new value; a state linked to an original keeps the
    // supported syncs it was built with.
    if (!hasOriginal())
    {
      mSupportedSyncs = supportedSync;
    }
  }

  @Override
  public void setIsPartiallySynchronized(boolean isPartiallySynchronized)
  {
    mIsPartiallySynchronized = isPartiallySynchronized;
  }

  @Override
  public boolean firstOptmizedQuery()
  {
    return mFirstOptmizedQuery;
  }

  @Override
  public SyncStateReadable createWithTimeWindow(long timeWindow)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isGhosted(SupportedSync.SupportedCalendar field, EasVersion version)
  {
    // A calendar field is ghosted when no supported syncs are set or the field is not listed among
    // the supported calendar fields.
    boolean isGhosted = mSupportedSyncs.isEmpty() || !mSupportedSyncs.getSupportedCalendar().contains(field);
    if (version.lessThan(16)) //before 16 don't care about a global flag for disabling all the fields
    {
      return isGhosted;
    }
    else
    {
      // From version 16 on, a false hasSupported also ghosts every calendar field, even one that
      // is listed.
      return isGhosted || !mSupportedSyncs.hasSupported();
    }
  }

  @Override
  public boolean isGhosted(SupportedSync.SupportedContact field)
  {
    // Contacts follow the same listing rule but have no version-dependent global flag.
    return mSupportedSyncs.isEmpty() || !mSupportedSyncs.getSupportedContact().contains(field);
  }

  @Override
  public SupportedSync getSupported()
  {
    return mSupportedSyncs;
  }

  @Override
  public boolean isPartiallySynchronized()
  {
    return mIsPartiallySynchronized;
  }

  @Override
  public String getLastJalretiaCommit()
  {
    return mLastJalretiaCommit;
  }

  @Override
  public SyncStateKey key()
  {
    return mKey;
  }

  @Override
  public SyncStateWritable createWritableSyncState(Clock clock)
  {
    throw new UnsupportedOperationException("already writable");
  }

  @Override
  public boolean hasItem(ItemId itemId)
  {
    return mItemStatusMap.containsKey(itemId);
  }

  @Override
  public byte getFolderType()
  {
    return mFolderType;
  }

  @Override
  @Nonnull
  public ItemStatus getItem(ItemId itemId)
  {
    ItemStatus itemStatus = mItemStatusMap.get(itemId);
    if (itemStatus == null)
    {
      // A missing item raises an unchecked exception instead of returning null, which keeps the
      // @Nonnull contract; callers check hasItem first.
      throw new RuntimeException();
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
    // Only the item maps are compared, so two states that differ only in sequence, bad items or
    // commit report no change.
    return !getItems().equals(syncStateReadable.getItems());
  }

  @Override
  public Map<ItemId, ItemStatus> getItems()
  {
    // Read-only view backed by the live map, so later addItem or removeItem calls show through it.
    return Collections.unmodifiableMap(mItemStatusMap);
  }

  @Override
  public Set<ItemId> getBadItems()
  {
    return Collections.unmodifiableSet(mBadItems);
  }

  @Override
  public int getSequence()
  {
    return mSequence;
  }

  @Override
  public ItemId getFolderId()
  {
    return key().getFolderId();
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
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    // Any SyncStateReadable implementation can compare equal, not just this class; sequence, time
    // window, last modification, the partial-sync flag and supported syncs play no part.
    if (!(o instanceof SyncStateReadable))
    {
      return false;
    }

    SyncStateReadable that = (SyncStateReadable) o;

    if (mFolderType != that.getFolderType())
    {
      return false;
    }
    if (!mBadItems.equals(that.getBadItems()))
    {
      return false;
    }
    if (!mItemStatusMap.equals(that.getItems()))
    {
      return false;
    }
    if (!mKey.equals(that.key()))
    {
      return false;
    }
    if (!mLastJalretiaCommit.equals(that.getLastJalretiaCommit()))
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    // Hashes the same five fields that equals compares, so states that are equal under equals get
    // equal hashes.
    int result = mKey.hashCode();
    result = 31 * result + mItemStatusMap.hashCode();
    result = 31 * result + mBadItems.hashCode();
    result = 31 * result + mFolderType;
    result = 31 * result + mLastJalretiaCommit.hashCode();
    return result;
  }
}
