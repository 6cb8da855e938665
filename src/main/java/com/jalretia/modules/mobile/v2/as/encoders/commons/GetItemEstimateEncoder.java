/*
 * Writes the GetItemEstimate reply. StartEvent writes the header and opens the root, each
 * CollectionEstimateEvent adds one self-contained Response, and EndEvent closes the root.
 * statusCode maps the status enum to the numbers the reply carries.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.modules.mobile.v2.as.events.CollectionEstimateEvent;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.types.ItemEstimateStatus;

import java.io.IOException;

/**
 * Writes a GetItemEstimate response: one Response per collection, with its status and, when it
 * succeeded, how many items a Sync would send.
 */
public class GetItemEstimateEncoder extends EncoderAdapter
{
  private static final int TAG_GET_ITEM_ESTIMATE = 0x605;
  private static final int TAG_COLLECTION        = 0x608;
  private static final int TAG_COLLECTION_ID     = 0x60A;
  private static final int TAG_ESTIMATE          = 0x60C;
  private static final int TAG_RESPONSE          = 0x60D;
  private static final int TAG_STATUS            = 0x60E;

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_GET_ITEM_ESTIMATE);
  }

  @Override
  public void encode(AsWriter writer, CollectionEstimateEvent event) throws IOException
  {
    // Builds Response containing Status and then Collection with CollectionId and Estimate; Status
    // sits beside Collection, not inside it.
    writer.writeTagWithContent(TAG_RESPONSE);
    writer.writeTagWithContent(TAG_STATUS, statusCode(event.getStatus()));
    writer.writeTagWithContent(TAG_COLLECTION);
    writer.writeTagWithContent(TAG_COLLECTION_ID, event.getCollectionId());
    // Estimate is left out for every status except Success, so a failed collection carries only
    // its CollectionId.
    if (event.getStatus() == ItemEstimateStatus.Success)
    {
      writer.writeTagWithContent(TAG_ESTIMATE, event.getEstimate());
    }
    // The first end tag closes Collection and the second closes Response.
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {
    writer.writeEndTag();
  }

  /**
   * 1 success, 2 unknown collection, 3 no state for the collection yet, 4 invalid key.
   */
  private static int statusCode(ItemEstimateStatus status)
  {
    // Maps by enum constant: NoCollection yields 2 and InvalidSyncState 3, and any value not
    // listed, including the invalid key case, falls to 4.
    switch (status)
    {
      case Success:
        return 1;
      case NoCollection:
        return 2;
      case InvalidSyncState:
        return 3;
      default:
        return 4;
    }
  }
}
