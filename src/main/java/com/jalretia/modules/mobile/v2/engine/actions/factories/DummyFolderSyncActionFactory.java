/*
 * Builds a folder-sync action that answers from the sent key alone, without touching a mailbox or
 * stored state. A first sync, with a key at revision 0, gets a fresh root-folder key for the
 * account and one Inbox entry. Any later key is advanced one revision with no changes, so the
 * device keeps the single Inbox it already has.
 */
package com.jalretia.modules.mobile.v2.engine.actions.factories;

import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.assembler.Action;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.CollectionsChangesEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionsSyncedEvent;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionChange;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionType;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;
import com.jalretia.modules.mobile.v2.engine.syncstate.SyncStateKey;

import java.util.Collections;
import java.util.List;

/**
 * The folder hierarchy shown to a blocked or quarantined device: only an Inbox, where it finds the
 * message that tells it why. Nothing of the mailbox is read or kept.
 */
public class DummyFolderSyncActionFactory
{
  /**
   * Server id of the only folder shown; DummySyncActionFactory builds its message id from it.
   */
  static final String INBOX_ID = "2";

  public Action create(final String syncKey, final Context context)
  {
    return new Action()
    {
      @Override
      public void execute(AsWriter writer, Encoder encoder) throws Exception
      {
        SyncStateKey newKey;
        List<CollectionChange> added;
        try
        {
          SyncStateKey key = SyncStateKey.fromString(syncKey);
          if (key.getRevision() == 0)
          {
            // The Inbox is listed under parent "0", the top of the hierarchy.
            newKey = SyncStateKey.createSyncKey(context.getAccount().getId(), SyncStateKey.ID_FOLDER_ROOT);
            added = Collections.singletonList(new CollectionChange(INBOX_ID, "Inbox", "0", CollectionType.Inbox));
          }
          else
          {
            newKey = key.incrementRevision();
            added = Collections.emptyList();
          }
        }
        catch (Exception e)
        {
          // An unparsable key, or any other failure while building the new key, is answered with
          // an empty key and InvalidSynchronization.
          new CollectionsSyncedEvent("", CollectionsSyncStatus.InvalidSynchronization).encode(writer, encoder);
          return;
        }
        new CollectionsSyncedEvent(newKey.toString(), CollectionsSyncStatus.Success).encode(writer, encoder);
        new CollectionsChangesEvent(added, Collections.<CollectionChange>emptyList(), Collections.<String>emptyList())
          .encode(writer, encoder);
      }

      @Override
      public String toString()
      {
        return "DummyFolderSyncAction";
      }
    };
  }
}
