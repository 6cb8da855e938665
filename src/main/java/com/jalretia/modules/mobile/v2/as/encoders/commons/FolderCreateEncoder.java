/*
 * Writes the reply to a folder creation, driven by events. StartEvent writes the header and opens
 * the root element, CollectionCreateEvent fills it, and EndEvent closes the root. Status, SyncKey
 * and ServerId use the package-private tag constants of FolderSyncEncoder, so changing those
 * changes this output too.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.CollectionCreateEvent;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

/**
 * Writes a FolderCreate response (FolderHierarchy code page): status, and on success the new key of the
 * folder hierarchy and the id of the new folder.
 */
public class FolderCreateEncoder extends EncoderAdapter
{
  private static final int TAG_FOLDER_CREATE = 0x713;

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {
    // The header must precede the root tag, and EndEvent's single end tag closes only this root.
    writer.writeHeader();
    writer.writeTagWithContent(TAG_FOLDER_CREATE);
  }

  @Override
  public void encode(AsWriter writer, CollectionCreateEvent event) throws IOException
  {
    writer.writeTagWithContent(FolderSyncEncoder.TAG_STATUS, event.getStatus().getCode());
    // On any status other than Success only Status is written; the new key and the new folder's id
    // follow only a successful creation.
    if (event.getStatus() == CollectionsSyncStatus.Success)
    {
      writer.writeTagWithContent(FolderSyncEncoder.TAG_SYNC_KEY, event.getKey());
      writer.writeTagWithContent(FolderSyncEncoder.TAG_SERVER_ID, event.getServerId());
    }
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {
    writer.writeEndTag();
  }
}
