/*
 * Builds the action for a folder-delete request. When run, it checks the sent hierarchy key,
 * resolves the folder and refuses system folders. It then deletes the folder from the mailbox and
 * writes a new hierarchy state without it, replying with the new key. Each failure encodes one
 * status event and stops there.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.CollectionDeleteEvent;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateWritable;
import com.tordara.jalretia.lib.log.ZELog;

import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.lib.Clock;

/**
 * Answers a FolderDelete: the folder and what it holds are deleted and it leaves the hierarchy
 * the device holds. System folders cannot be deleted.
 */
public class CollectionDeleteActionFactory
{
  /**
   * Any folder id at or below this value is treated as a system folder: 16 is refused, 17 is not.
   */
  private static final int LAST_SYSTEM_FOLDER_ID = 16;
  /**
   * Item type passed to Mailbox.delete so the id is deleted as a folder.
   */
  private static final byte TYPE_FOLDER          = 1;

  private final SyncStateStoreReader mSyncStateStoreReader;
  private final SyncStateStoreWriter mSyncStateStoreWriter;
  private final Clock                mClock;

  @Inject
  public CollectionDeleteActionFactory(SyncStateStoreReader syncStateStoreReader, SyncStateStoreWriter syncStateStoreWriter,
                                       Clock clock)
  {
    mSyncStateStoreReader = syncStateStoreReader;
    mSyncStateStoreWriter = syncStateStoreWriter;
    mClock = clock;
  }

  public Action create(
    final Mailbox mailbox,
    final OperationContext operationContext,
    final DeviceId deviceId,
    final String syncKey,
    final String serverId
  )
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        SyncStateReadable hierarchy = CollectionCreateActionFactory.readHierarchy(mSyncStateStoreReader, mailbox, deviceId, syncKey);
        if (hierarchy == null)
        {
          new CollectionDeleteEvent(CollectionsSyncStatus.InvalidSynchronization).encode(writer, encoder);
          return;
        }
        ItemId folderId;
        Folder folder;
        try
        {
          // An unparsable server id and a folder the mailbox cannot find both land in the catch
          // and are answered as FolderNotFound.
          folderId = ItemId.fromString(serverId);
          folder = mailbox.getFolderById(operationContext, folderId.getItemId());
        }
        catch (RuntimeException e)
        {
          new CollectionDeleteEvent(CollectionsSyncStatus.FolderNotFound).encode(writer, encoder);
          return;
        }
        // The system-folder check comes after the lookup, so a missing system folder is reported
        // as FolderNotFound rather than SpecialSystemFolder.
        if (folderId.getItemId() <= LAST_SYSTEM_FOLDER_ID)
        {
          new CollectionDeleteEvent(CollectionsSyncStatus.SpecialSystemFolder).encode(writer, encoder);
          return;
        }
        try
        {
          // If the delete throws, the stored hierarchy is left as it was.
          mailbox.delete(operationContext, folder.getId(), TYPE_FOLDER);
        }
        catch (RuntimeException e)
        {
          ZELog.mobile.warn("Unable to delete folder " + serverId + ": " + e.getMessage());
          new CollectionDeleteEvent(CollectionsSyncStatus.ServerError).encode(writer, encoder);
          return;
        }
        // Only the deleted folder is dropped from the state derived from the one read; it is
        // stored before the reply so the key sent back names a saved state.
        SyncStateWritable newState = hierarchy.createWritableSyncState(mClock);
        newState.removeItem(folderId);
        mSyncStateStoreWriter.writeSyncState(mailbox, deviceId, newState);
        new CollectionDeleteEvent(newState.key().toString(), CollectionsSyncStatus.Success).encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "CollectionDeleteAction { " + serverId + " }";
      }
    };
  }
}
