/*
 * Builds the action for a folder-create request. When run, it first reads the device's hierarchy
 * state under the sent key. It then resolves and checks the parent, creates the folder, and writes
 * a new hierarchy state that holds it, replying with the folder id and the new key. Each failure
 * encodes one status event and stops, so no later step runs. The key reader and ROOT_FOLDER_ID are
 * shared with the delete and update factories.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.CollectionCreateEvent;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;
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
 * Answers a FolderCreate: the folder is made under its parent ("0" is the top of the mailbox)
 * with the view of the kind the device asked for, and added to the hierarchy the device holds,
 * whose key advances.
 */
public class CollectionCreateActionFactory
{
  /**
   * Mailbox folder id that a parent id of "0" is mapped to; the update factory uses it too.
   */
  static final int ROOT_FOLDER_ID = 1;

  private final SyncStateStoreReader mSyncStateStoreReader;
  private final SyncStateStoreWriter mSyncStateStoreWriter;
  private final Clock                mClock;

  @Inject
  public CollectionCreateActionFactory(SyncStateStoreReader syncStateStoreReader, SyncStateStoreWriter syncStateStoreWriter,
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
    final Integer type,
    final String displayName
  )
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        SyncStateReadable hierarchy = readHierarchy(mSyncStateStoreReader, mailbox, deviceId, syncKey);
        // A missing, unparsable or revision-0 key gives null here, and the request is refused
        // before the parent is looked up.
        if (hierarchy == null)
        {
          new CollectionCreateEvent(CollectionsSyncStatus.InvalidSynchronization).encode(writer, encoder);
          return;
        }
        int parent;
        try
        {
          // The parent is proven to exist only by getFolderById not throwing; a parent id ItemId
          // cannot parse lands in the same catch and is reported as ParentNotFound.
          parent = "0".equals(parentId) ? ROOT_FOLDER_ID : ItemId.fromString(parentId).getItemId();
          mailbox.getFolderById(operationContext, parent);
        }
        catch (RuntimeException e)
        {
          new CollectionCreateEvent(CollectionsSyncStatus.ParentNotFound).encode(writer, encoder);
          return;
        }
        Folder folder;
        try
        {
          // Every create failure is logged and answered as AlreadyExist, whatever its cause.
          folder = mailbox.createFolder(operationContext, displayName, parent, (byte) 0, defaultView(type), 0, null, null);
        }
        catch (RuntimeException e)
        {
          ZELog.mobile.warn("Unable to create folder " + displayName + ": " + e.getMessage());
          new CollectionCreateEvent(CollectionsSyncStatus.AlreadyExist).encode(writer, encoder);
          return;
        }
        // The new state is derived from the one read and the folder is added to it; it is stored
        // before the reply so the key sent back names a saved state.
        SyncStateWritable newState = hierarchy.createWritableSyncState(mClock);
        newState.addItem(new ItemId(folder.getId()), folder.getModifiedSequence(), folder.getDate());
        mSyncStateStoreWriter.writeSyncState(mailbox, deviceId, newState);
        new CollectionCreateEvent(newState.key().toString(), CollectionsSyncStatus.Success, String.valueOf(folder.getId()))
          .encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "CollectionCreateAction { " + displayName + " }";
      }
    };
  }

  /**
   * The folder hierarchy state under the key the device sent, or null when the key is not the
   * one the device should hold.
   */
  static SyncStateReadable readHierarchy(SyncStateStoreReader reader, Mailbox mailbox, DeviceId deviceId, String syncKey)
  {
    try
    {
      SyncStateKey key = SyncStateKey.fromString(syncKey);
      // A key with revision 0 is refused just like an unreadable one.
      if (key.getRevision() == 0)
      {
        return null;
      }
      return reader.readSyncState(mailbox, deviceId, key, SyncStateKey.ID_FOLDER_ROOT);
    }
    catch (Exception e)
    {
      // Any exception from parsing or reading, including a state that cannot be found or decoded,
      // becomes null.
      return null;
    }
  }

  /**
   * The view of a folder of the ActiveSync kind asked for: mail unless calendar, contacts or tasks.
   */
  private static byte defaultView(Integer type)
  {
    // A null type is treated as 12, which has no case, so it gets the default view 5; each case
    // pair shares one view.
    switch (type == null ? 12 : type)
    {
      case 8:
      case 13:
        return 11;
      case 9:
      case 14:
        return 6;
      case 7:
      case 15:
        return 15;
      default:
        return 5;
    }
  }
}
