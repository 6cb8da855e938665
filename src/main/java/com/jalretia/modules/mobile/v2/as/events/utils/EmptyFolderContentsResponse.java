/*
 * Jackson builds this result of an ItemOperations EmptyFolderContents from the "collectionId" and
 * "status" properties, and it reaches the device through encode.
 */
package com.jalretia.modules.mobile.v2.as.events.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.Event;
import com.jalretia.modules.mobile.v2.as.events.types.ItemOperationsResponseStatus;

import java.io.IOException;

/**
 * Result of emptying a folder through ItemOperations.
 */
public class EmptyFolderContentsResponse implements Event
{
  private final String mCollectionId;
  private final ItemOperationsResponseStatus mStatus;

  @JsonCreator
  public EmptyFolderContentsResponse(
    @JsonProperty("collectionId") String collectionId,
    @JsonProperty("status") ItemOperationsResponseStatus status
  )
  {
    mCollectionId = collectionId;
    mStatus = status;
  }

  public String getCollectionId()
  {
    return mCollectionId;
  }

  public ItemOperationsResponseStatus getStatus()
  {
    return mStatus;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // The encoder receives this object and the writer, so the encoder decides the wire form and
    // this class only carries its two values.
    encoder.encode(writer, this);
  }
}
