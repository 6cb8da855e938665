/*
 * Builds the action for a folder-update request, which renames a folder, moves it, or both. When
 * run, it checks the hierarchy key, refuses system folders, and finds the folder and its target
 * parent. It applies the change in one mailbox call, then rereads the folder and records its
 * current change sequence in a new hierarchy state. Each failure encodes one status event and
 * stops there.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.CollectionUpdateResponseEvent;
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
 * Answers a FolderUpdate: the folder is renamed and moved under the parent given ("0" is the top
 * of the mailbox). System folders cannot be changed.
 */
public class CollectionUpdateActionFactory
{
  /**
   * Ids at or below this value cannot be updated, the same limit the delete factory uses.
   */
  private static final int LAST_SYSTEM_FOLDER_ID = 16;

  private final SyncStateStoreReader mSyncStateStoreReader;
  private final SyncStateStoreWriter mSyncStateStoreWriter;
  private final Clock                mClock;

  @Inject
  public CollectionUpdateActionFactory(SyncStateStoreReader syncStateStoreReader, SyncStateStoreWriter syncStateStoreWriter,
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
    final String parentId,
    final ItemId serverId,
    final String displayName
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
          new CollectionUpdateResponseEvent(CollectionsSyncStatus.InvalidSynchronization).encode(writer, encoder);
          return;
        }
        // Unlike delete, this check runs before the lookup, so it uses the id as sent and needs no
        // mailbox access.
        if (serverId.getItemId() <= LAST_SYSTEM_FOLDER_ID)
        {
          new CollectionUpdateResponseEvent(CollectionsSyncStatus.SpecialSystemFolder).encode(writer, encoder);
          return;
        }
        Folder folder;
        int parent;
        try
        {
          // A folder the mailbox cannot find is answered as FolderNotFound.
          folder = mailbox.getFolderById(operationContext, serverId.getItemId());
        }
        catch (RuntimeException e)
        {
          new CollectionUpdateResponseEvent(CollectionsSyncStatus.FolderNotFound).encode(writer, encoder);
          return;
        }
        try
        {
          // A null or empty parent keeps the folder where it is, "0" maps to the mailbox root
          // folder, and anything else must parse as an ItemId; the chosen parent must exist, or
          // the request fails with ParentNotFound.
          parent = parentId == null || parentId.isEmpty() ? folder.getFolderId()
            : "0".equals(parentId) ? CollectionCreateActionFactory.ROOT_FOLDER_ID : ItemId.fromString(parentId).getItemId();
          mailbox.getFolderById(operationContext, parent);
        }
        catch (RuntimeException e)
        {
          new CollectionUpdateResponseEvent(CollectionsSyncStatus.ParentNotFound).encode(writer, encoder);
          return;
        }
        try
        {
          // A null or empty name keeps the current name, so one call covers a pure move, a pure
          // rename or both.
          mailbox.rename(operationContext, folder.getId(), folder.getType(),
            displayName == null || displayName.isEmpty() ? folder.getName() : displayName, parent);
        }
        catch (RuntimeException e)
        {
          ZELog.mobile.warn("Unable to update folder " + serverId + ": " + e.getMessage());
          // Every failure of the rename call is answered as AlreadyExist.
          new CollectionUpdateResponseEvent(CollectionsSyncStatus.AlreadyExist).encode(writer, encoder);
          return;
        }
        // The folder is read again after the rename, so the sequence and date stored below are
        // current rather than those read before the change.
        folder = mailbox.getFolderById(operationContext, serverId.getItemId());
        SyncStateWritable newState = hierarchy.createWritableSyncState(mClock);
        // The folder is recorded under the same id with its current sequence, the value the folder
        // sync compares to find changed folders.
        newState.addItem(serverId, folder.getModifiedSequence(), folder.getDate());
        mSyncStateStoreWriter.writeSyncState(mailbox, deviceId, newState);
        new CollectionUpdateResponseEvent(newState.key().toString(), CollectionsSyncStatus.Success).encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "CollectionUpdateAction { " + serverId + " }";
      }
    };
  }
}
