/*
 * Builds a GetItemEstimate answer from a collection id and sync key and writes exactly one
 * CollectionEstimateEvent. First the folder is checked, then the sync state stored under the key
 * is read, and an ItemProvider built from that state limited to the time window is asked for its
 * changes. The status comes from the first step that fails: NoCollection when the id or folder
 * lookup fails, InvalidSyncKey when the state cannot be read, which is also logged. Otherwise the
 * status is Success and the count comes from the four change iterators.
 */
package com.jalretia.modules.mobile.v2.engine.actions;

import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.CollectionEstimateEvent;
import com.jalretia.modules.mobile.v2.as.events.types.ItemEstimateStatus;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemProvider;
import com.jalretia.modules.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreReader;

import java.util.Iterator;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

/**
 * Answers GetItemEstimate for one collection: how many changes a Sync from the device's key would
 * send with the time window asked for.
 */
public class CollectionEstimateAction implements Action
{
  private final SyncStateStoreReader   mSyncStateStoreReader;
  private final ItemProviderFactory    mItemProviderFactory;
  private final String                 mSyncKey;
  private final String                 mCollectionId;
  private final Mailbox                mMailbox;
  private final DeviceId               mDeviceId;
  private final long                   mTimeWindow;
  private final OperationContext       mOperationContext;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final Context                mContext;

  public CollectionEstimateAction(
    SyncStateStoreReader syncStateStoreReader,
    ItemProviderFactory itemProviderFactory,
    String syncKey,
    String collectionId,
    Mailbox mailbox,
    DeviceId deviceId,
    long timeWindow,
    OperationContext operationContext,
    MobileLogHelperFactory mobileLogHelperFactory,
    Context context
  )
  {
    mSyncStateStoreReader = syncStateStoreReader;
    mItemProviderFactory = itemProviderFactory;
    mSyncKey = syncKey;
    mCollectionId = collectionId;
    mMailbox = mailbox;
    mDeviceId = deviceId;
    mTimeWindow = timeWindow;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mContext = context;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    ItemId folderId;
    try
    {
      // A collection id such as "12-300" parses to mount point 12 and item 300. Only 300 is looked
      // up, in this mailbox.
      folderId = ItemId.fromString(mCollectionId);
      // The folder returned is discarded. The call only serves to throw when no such folder
      // exists.
      mMailbox.getFolderById(mOperationContext, folderId.getItemId());
    }
    catch (RuntimeException e)
    {
      // Covers both an unparsable id, where fromString throws IllegalArgumentException, and a
      // folder lookup that throws.
      new CollectionEstimateEvent(ItemEstimateStatus.NoCollection, mCollectionId).encode(writer, encoder);
      return;
    }
    SyncStateReadable syncState;
    try
    {
      // The key is parsed inside the try, so a malformed key also ends in InvalidSyncKey, as does
      // any other exception from the reader.
      syncState = mSyncStateStoreReader.readSyncState(mMailbox, mDeviceId, SyncStateKey.fromString(mSyncKey), folderId);
    }
    catch (Exception e)
    {
      mMobileLogHelperFactory.create(mMailbox, mOperationContext).add("No state under key " + mSyncKey + " of device ")
        .add(mContext.getDeviceId()).add(" for ").addAccountName().addFolderName(" on folder ", folderId).warn();
      new CollectionEstimateEvent(ItemEstimateStatus.InvalidSyncKey, mCollectionId).encode(writer, encoder);
      return;
    }
    // The stored state is narrowed to the requested time window before the provider is built, so
    // the count matches what that window would sync.
    ItemProvider provider = mItemProviderFactory.createItemProvider(mMailbox, mOperationContext,
      syncState.createWithTimeWindow(mTimeWindow), mContext);
    // The sum of four separate counts. For example, 3 new, 1 modified, 0 deleted and 2
    // soft-deleted give an estimate of 6.
    int estimate = count(provider.newItemsIterator()) + count(provider.modifiedItemsIterator())
      + count(provider.deletedItemsIterator()) + count(provider.softDeletedItemsIterator());
    new CollectionEstimateEvent(ItemEstimateStatus.Success, mCollectionId, estimate).encode(writer, encoder);
  }

  /**
   * Walks the iterator to its end and counts the steps, leaving it exhausted. The elements
   * themselves are discarded.
   */
  private static int count(Iterator<?> iterator)
  {
    int count = 0;
    while (iterator.hasNext())
    {
      iterator.next();
      count++;
    }
    return count;
  }

  @Override
  public String toString()
  {
    return "CollectionEstimateAction { " + mCollectionId + " }";
  }
}
