/*
 * Writes the FolderSync reply in steps tied to events. StartEvent writes the header and opens
 * FolderSync, CollectionsSyncedEvent writes Status and the new SyncKey, CollectionsChangesEvent
 * writes the Changes block, and EndEvent closes FolderSync. The tag constants are package-private
 * because the folder create, delete and update encoders write their Status, SyncKey and ServerId
 * with them. writeFolder fixes the element order shared by added and updated folders.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.CollectionsChangesEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionsSyncedEvent;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionChange;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

/**
 * Writes a FolderSync response (FolderHierarchy code page): status, the new key, then the folders
 * added, changed and removed.
 */
public class FolderSyncEncoder extends EncoderAdapter
{
  /**
   * These tags are shared with the other folder encoders of this package, so a change here alters
   * their output as well.
   */
  static final int TAG_DISPLAY_NAME = 0x707;
  static final int TAG_SERVER_ID    = 0x708;
  static final int TAG_PARENT_ID    = 0x709;
  static final int TAG_TYPE         = 0x70A;
  static final int TAG_STATUS       = 0x70C;
  static final int TAG_CHANGES      = 0x70E;
  static final int TAG_ADD          = 0x70F;
  static final int TAG_DELETE       = 0x710;
  static final int TAG_UPDATE       = 0x711;
  static final int TAG_SYNC_KEY     = 0x712;
  static final int TAG_FOLDER_SYNC  = 0x716;
  static final int TAG_COUNT        = 0x717;

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_FOLDER_SYNC);
  }

  @Override
  public void encode(AsWriter writer, CollectionsSyncedEvent event) throws IOException
  {
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getCode());
    if (event.getStatus() == CollectionsSyncStatus.Success)
    {
      writer.writeTagWithContent(TAG_SYNC_KEY, event.getSyncKey());
    }
  }

  @Override
  public void encode(AsWriter writer, CollectionsChangesEvent event) throws IOException
  {
    writer.writeTagWithContent(TAG_CHANGES);
    // Count is the sum of the three lists and is written before any entry; for example 2 added, 1
    // updated and 3 deleted give 6.
    writer.writeTagWithContent(TAG_COUNT, event.getAdded().size() + event.getUpdated().size() + event.getDeleted().size());
    // Entries go out as all updates, then all deletions, then all additions, each in its own
    // wrapper element that is closed right after it.
    for (CollectionChange change : event.getUpdated())
    {
      writer.writeTagWithContent(TAG_UPDATE);
      writeFolder(writer, change);
      writer.writeEndTag();
    }
    // A deletion needs only the folder's id, so it skips writeFolder.
    for (String deleted : event.getDeleted())
    {
      writer.writeTagWithContent(TAG_DELETE);
      writer.writeTagWithContent(TAG_SERVER_ID, deleted);
      writer.writeEndTag();
    }
    for (CollectionChange change : event.getAdded())
    {
      writer.writeTagWithContent(TAG_ADD);
      writeFolder(writer, change);
      writer.writeEndTag();
    }
    // Closes Changes; FolderSync itself stays open until EndEvent.
    writer.writeEndTag();
  }

  /**
   * Writes ServerId, ParentId, DisplayName and Type in that fixed order, inside the Add or Update
   * element the caller has opened.
   */
  private static void writeFolder(AsWriter writer, CollectionChange change) throws IOException
  {
    writer.writeTagWithContent(TAG_SERVER_ID, change.getId());
    writer.writeTagWithContent(TAG_PARENT_ID, change.getParentId());
    writer.writeTagWithContent(TAG_DISPLAY_NAME, change.getName());
    writer.writeTagWithContent(TAG_TYPE, change.getCollectionType().getCode());
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {
    writer.writeEndTag();
  }
}
