/*
 * Names one collection whose sync key was rejected. Jackson fills the id from the "collectionId"
 * property, and encode lets the Encoder write it.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * A collection whose sync key is unknown or malformed.
 */
public class InvalidSyncKeyEvent implements Event
{
  private final String mCollectionId;

  @JsonCreator
  public InvalidSyncKeyEvent(
    @JsonProperty("collectionId") String collectionId
  )
  {
    // The id is stored unchecked, so a null or empty value reaches the Encoder unchanged.
    mCollectionId = collectionId;
  }

  public String getCollectionId()
  {
    return mCollectionId;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
