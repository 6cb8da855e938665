package com.jalretia.modules.mobile.v2.engine.syncstate;

import com.google.inject.ImplementedBy;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import org.openzal.zal.Mailbox;
import org.openzal.zal.exceptions.NoSuchFolderException;

/**
 * Reads the sync states kept for the devices of a mailbox.
 */
@ImplementedBy(SyncStateStoreReaderImpl.class)
public interface SyncStateStoreReader
{
  /**
   * The state of a folder under the key the device sent. The key "0" (revision 0) gives a new
   * empty state, with a new key, for a folder the device starts to synchronize.
   */
  SyncStateReadable readSyncState(Mailbox mailbox, DeviceId deviceId, SyncStateKey key, ItemId folderId)
    throws UnableToFindSyncState, UnableToDecodeSyncState, NoSuchFolderException;

  /**
   * The latest state kept for a folder, whatever its key.
   */
  SyncStateReadable readMostRecentSyncState(Mailbox mailbox, DeviceId deviceId, ItemId folderId)
    throws UnableToFindSyncState, UnableToDecodeSyncState;
}
