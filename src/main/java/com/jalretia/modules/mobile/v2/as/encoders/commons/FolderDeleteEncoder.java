/*
 * Writes the reply to a folder deletion. StartEvent writes the header and opens the root element,
 * CollectionDeleteEvent adds Status and, on success, the new SyncKey, and EndEvent closes the
 * root. The tag values for Status and SyncKey come from FolderSyncEncoder.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.CollectionDeleteEvent;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

/**
 * Writes a FolderDelete response (FolderHierarchy code page): status, and on success the new key of the
 * folder hierarchy.
 */
public class FolderDeleteEncoder extends EncoderAdapter
{
  private static final int TAG_FOLDER_DELETE = 0x714;

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_FOLDER_DELETE);
  }

  @Override
  public void encode(AsWriter writer, CollectionDeleteEvent event) throws IOException
  {
    writer.writeTagWithContent(FolderSyncEncoder.TAG_STATUS, event.getStatus().getCode());
    // A failed deletion writes Status alone, with no SyncKey after it.
    if (event.getStatus() == CollectionsSyncStatus.Success)
    {
      writer.writeTagWithContent(FolderSyncEncoder.TAG_SYNC_KEY, event.getSyncKey());
    }
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {
    writer.writeEndTag();
  }
}
