/*
 * Holds the new sync key and status of a folder sync so the encoder overload for this type can
 * write them.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

/**
 * Status and new key of a FolderSync response.
 */
public class CollectionsSyncedEvent implements Event
{
  private final String mSyncKey;
  private final CollectionsSyncStatus mStatus;

  /**
   * Jackson builds the event from the syncKey and status properties; this is the only constructor.
   */
  @JsonCreator
  public CollectionsSyncedEvent(
    @JsonProperty("syncKey") String syncKey,
    @JsonProperty("status") CollectionsSyncStatus status
  )
  {
    mSyncKey = syncKey;
    mStatus = status;
  }

  public String getSyncKey()
  {
    return mSyncKey;
  }

  public CollectionsSyncStatus getStatus()
  {
    return mStatus;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // The static type of this selects the CollectionsSyncedEvent overload of Encoder.
    encoder.encode(writer, this);
  }
}
