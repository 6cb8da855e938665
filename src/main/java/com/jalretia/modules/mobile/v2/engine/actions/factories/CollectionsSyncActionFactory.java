/*
 * Builds the action for a folder-sync request. When run, it reads the hierarchy state under the
 * sent key and lists the folders to sync through SyncFolderIterator. Folders missing from the
 * state are reported as added, those whose change sequence differs as updated, and state entries
 * with no folder any more as deleted. It encodes the new key with the three lists, then stores the
 * new state built during the comparison.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.CollectionsChangesEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionsSyncedEvent;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionChange;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.actions.utils.SyncFeatureEnableProvider;
import com.jalretia.modules.mobile.v2.engine.itemprovider.SyncFolderIterator;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.modules.mobile.v2.engine.utils.ActivesyncType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Folder;
import org.openzal.zal.ItemStatus;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchFolderException;
import org.openzal.zal.lib.Clock;

/**
 * Answers a FolderSync: the folders added, changed and removed since the hierarchy the device got
 * with its key. The hierarchy is kept as the sync state of the root folder (id 0), one entry per
 * folder with the folder's change sequence. Folders directly under the mailbox root are sent with
 * parent "0".
 */
public class CollectionsSyncActionFactory
{
  /**
   * Mailbox folder id that is sent to the device as parent "0".
   */
  private static final int ROOT_FOLDER_ID = 1;

  private final SyncFeatureEnableProvider mSyncFeatureEnableProvider;
  private final Provisioning              mProvisioning;
  private final Clock                     mClock;

  @Inject
  public CollectionsSyncActionFactory(
    SyncFeatureEnableProvider syncFeatureEnableProvider,
    Provisioning provisioning,
    Clock clock
  )
  {
    mSyncFeatureEnableProvider = syncFeatureEnableProvider;
    mProvisioning = provisioning;
    mClock = clock;
  }

  public Action create(
    final String syncKey,
    final DeviceId deviceId,
    final Mailbox mailbox,
    final OperationContext operationContext,
    final SyncStateStoreReader syncStateStoreReader,
    final SyncStateStoreWriter syncStateStoreWriter
  )
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        SyncStateReadable syncState;
        try
        {
          syncState = syncStateStoreReader.readSyncState(mailbox, deviceId, SyncStateKey.fromString(syncKey),
            SyncStateKey.ID_FOLDER_ROOT);
        }
        catch (InvalidSyncKeyError | UnableToFindSyncState | UnableToDecodeSyncState | NoSuchFolderException e)
        {
          new CollectionsSyncedEvent("", CollectionsSyncStatus.InvalidSynchronization).encode(writer, encoder);
          return;
        }
        // The new state is derived from the one read; folders found below are added to it and
        // folders that are gone are removed from it.
        SyncStateWritable newState = syncState.createWritableSyncState(mClock);

        // A LinkedHashMap keeps the iterator's order for the added and updated lists and lets the
        // deletion pass look folders up by id.
        Map<ItemId, Folder> folders = new LinkedHashMap<ItemId, Folder>();
        Iterator<Folder> iterator = new SyncFolderIterator(mailbox, operationContext, mSyncFeatureEnableProvider, mProvisioning);
        while (iterator.hasNext())
        {
          Folder folder = iterator.next();
          folders.put(new ItemId(folder.getId()), folder);
        }

        List<CollectionChange> added = new ArrayList<CollectionChange>();
        List<CollectionChange> updated = new ArrayList<CollectionChange>();
        List<String> deleted = new ArrayList<String>();
        for (Map.Entry<ItemId, Folder> entry : folders.entrySet())
        {
          Folder folder = entry.getValue();
          if (!syncState.hasItem(entry.getKey()))
          {
            // A folder absent from the old state is new; for example, if the state holds 2 and 5
            // and the mailbox lists 2, 5 and 9, only 9 is added.
            added.add(toChange(folder));
          }
          else if (syncState.getItem(entry.getKey()).sequence != folder.getModifiedSequence())
          {
            // Only a differing change sequence marks an update; the date is stored but never
            // compared.
            updated.add(toChange(folder));
          }
          // Every listed folder is recorded with its current sequence, whether it is new, changed
          // or unchanged.
          newState.addItem(entry.getKey(), folder.getModifiedSequence(), folder.getDate());
        }
        for (Map.Entry<ItemId, ItemStatus> entry : syncState.getItems().entrySet())
        {
          // Continuing the example, if the mailbox no longer lists 5, its id goes into the deleted
          // list and out of the new state.
          if (!folders.containsKey(entry.getKey()))
          {
            deleted.add(entry.getKey().toString());
            newState.removeItem(entry.getKey());
          }
        }

        // The key is encoded before the changes, and the state is written only after both events,
        // so if encoding throws, nothing is stored.
        new CollectionsSyncedEvent(newState.key().toString(), CollectionsSyncStatus.Success).encode(writer, encoder);
        new CollectionsChangesEvent(added, updated, deleted).encode(writer, encoder);
        syncStateStoreWriter.writeSyncState(mailbox, deviceId, newState);
      }

      @Override
      public String toString()
      {
        return "CollectionsSyncAction { " + syncKey + " }";
      }
    };
  }

  /**
   * Converts a folder to the entry the device sees: its id as text, its name, its parent with
   * ROOT_FOLDER_ID written as "0", and the type ActivesyncType derives from it.
   */
  private static CollectionChange toChange(Folder folder)
  {
    int parentId = folder.getFolderId();
    return new CollectionChange(
      String.valueOf(folder.getId()),
      folder.getName(),
      parentId == ROOT_FOLDER_ID ? "0" : String.valueOf(parentId),
      ActivesyncType.folderType(folder)
    );
  }
}
