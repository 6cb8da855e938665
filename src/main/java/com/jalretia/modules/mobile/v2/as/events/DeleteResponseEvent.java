/*
 * Holds the status of one delete the device asked for, with an optional server id, and passes
 * itself to the encoder overload for its type.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

/**
 * Result of a Delete the device sent.
 */
public class DeleteResponseEvent implements Event
{
  /**
   * Optional, so a status can be sent without naming an item.
   */
  private final Optional<String> mServerId;
  private final SyncStatus mStatus;

  /**
   * Jackson calls this constructor with the serverId and status properties.
   */
  @JsonCreator
  public DeleteResponseEvent(
    @JsonProperty("serverId") Optional<String> serverId,
    @JsonProperty("status") SyncStatus status
  )
  {
    mServerId = serverId;
    mStatus = status;
  }

  public Optional<String> getServerId()
  {
    return mServerId;
  }

  public SyncStatus getStatus()
  {
    return mStatus;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // The compile-time type of this picks the overload.
    encoder.encode(writer, this);
  }
}
