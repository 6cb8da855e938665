/*
 * Wraps a single SyncStatus that answers a whole Sync request. Jackson builds it from the "status"
 * property, and encode passes it to the Encoder to be written.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

/**
 * A status that answers a whole Sync request.
 */
public class GlobalSyncStatusEvent implements Event
{
  private final SyncStatus mStatus;

  @JsonCreator
  public GlobalSyncStatusEvent(
    @JsonProperty("status") SyncStatus status
  )
  {
    mStatus = status;
  }

  public SyncStatus getStatus()
  {
    return mStatus;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // Passing this with its own static type makes Java pick the most specific Encoder overload
    // that accepts GlobalSyncStatusEvent.
    encoder.encode(writer, this);
  }
}
