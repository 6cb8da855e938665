/*
 * Reads the device sync states that SyncStateStoreWriter keeps in the mailbox configuration. Each
 * device has one parsed JSON object, keyed by folder id string, whose values hold a current and a
 * previous encoded state. readSyncState builds a fresh empty state for revision 0; for any other
 * revision it looks for a stored state whose key matches. readMostRecentSyncState returns the
 * current state. Both go through readFolder, which turns any read or parse failure into
 * UnableToDecodeSyncState and a missing folder entry into UnableToFindSyncState.
 */
package com.jalretia.modules.mobile.v2.engine.syncstate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.modules.mobile.v2.engine.ItemId;

import java.util.Collections;

import org.openzal.zal.Mailbox;
import org.openzal.zal.exceptions.NoSuchFolderException;
import org.openzal.zal.lib.Clock;

/**
 * Reads the sync states that SyncStateStoreWriter keeps in the mailbox configuration.
 */
@Singleton
public class SyncStateStoreReaderImpl implements SyncStateStoreReader
{
  /**
   * Commit value given to every empty state built for revision 0.
   */
  static final String INITIAL_COMMIT = "33625e1289577c00c11d678ee53a468c77326812";

  /**
   * Gives the creation time of each new empty state.
   */
  private final Clock mClock;

  @Inject
  public SyncStateStoreReaderImpl(Clock clock)
  {
    mClock = clock;
  }

  @Override
  public SyncStateReadable readSyncState(Mailbox mailbox, DeviceId deviceId, SyncStateKey key, ItemId folderId)
    throws UnableToFindSyncState, UnableToDecodeSyncState, NoSuchFolderException
  {
    // Revision 0 never touches the stored configuration, so a device starting a folder gets a
    // state even when nothing is stored for it.
    if (key.getRevision() == 0)
    {
      byte folderType = 0;
      // The root folder and folders with a mountpoint skip the lookup and keep folder type 0; for
      // any other folder, an unknown id surfaces as NoSuchFolderException from getFolderById.
      if (!folderId.equals(SyncStateKey.ID_FOLDER_ROOT) && !folderId.hasMountpoint())
      {
        folderType = mailbox.getFolderById(mailbox.newOperationContext(), folderId.getItemId()).getDefaultView();
      }
      // The generated key is used only for its account id and random part; the returned key forces
      // revision 0 for the same folder.
      SyncStateKey first = SyncStateKey.createSyncKey(mailbox.getAccountId(), folderId);
      return new SyncStateReadableImpl(
        new SyncStateKey(first.getAccountId(), first.getRandom(), 0, folderId),
        Collections.emptyMap(),
        Collections.emptySet(),
        folderType,
        INITIAL_COMMIT,
        0,
        mClock.now(),
        0L,
        false,
        new SupportedSync(),
        false
      );
    }
    // A key issued for another folder is reported as not found, even if a state is stored under
    // it.
    if (!key.getFolderId().equals(folderId))
    {
      throw new UnableToFindSyncState(key.toString());
    }
    JsonNode folder = readFolder(mailbox, deviceId, folderId, key.toString());
    // Current is checked before previous. Example: with current key K2 and previous K1 stored, a
    // device sending K1 matches on the second pass and gets the older state; any other key falls
    // through to UnableToFindSyncState.
    for (String which : new String[] { SyncStateCodec.CURRENT, SyncStateCodec.PREVIOUS })
    {
      JsonNode state = folder.get(which);
      if (state != null && key.toString().equals(state.get("key").asText()))
      {
        return SyncStateCodec.decode(state);
      }
    }
    throw new UnableToFindSyncState(key.toString());
  }

  @Override
  public SyncStateReadable readMostRecentSyncState(Mailbox mailbox, DeviceId deviceId, ItemId folderId)
    throws UnableToFindSyncState, UnableToDecodeSyncState
  {
    // The folder id doubles as the message of the not-found error, since there is no key here.
    JsonNode folder = readFolder(mailbox, deviceId, folderId, folderId.toString());
    JsonNode state = folder.get(SyncStateCodec.CURRENT);
    if (state == null)
    {
      throw new UnableToFindSyncState(folderId.toString());
    }
    return SyncStateCodec.decode(state);
  }

  /**
   * missingKey is only the message of the UnableToFindSyncState thrown when the device has no
   * entry for the folder.
   */
  private JsonNode readFolder(Mailbox mailbox, DeviceId deviceId, ItemId folderId, String missingKey)
    throws UnableToFindSyncState, UnableToDecodeSyncState
  {
    ObjectNode device;
    try
    {
      // Any exception from reading or parsing the device's configuration is rethrown as a decode
      // error, with the original kept as its cause.
      device = SyncStateCodec.parseDevice(mailbox.rawGetConfig(SyncStateStoreWriter.deviceKey(deviceId)));
    }
    catch (Exception e)
    {
      UnableToDecodeSyncState error = new UnableToDecodeSyncState();
      error.initCause(e);
      throw error;
    }
    JsonNode folder = device.get(folderId.toString());
    if (folder == null)
    {
      throw new UnableToFindSyncState(missingKey);
    }
    return folder;
  }
}
