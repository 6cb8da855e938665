/*
 * Names one item removed on the server by its server id, which the encoder overload for this type
 * writes.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * An item deleted on the server since the last sync.
 */
public class DeleteEvent implements Event
{
  /**
   * Required here, unlike the optional id of DeleteResponseEvent.
   */
  private final String mServerId;

  @JsonCreator
  public DeleteEvent(
    @JsonProperty("serverId") String serverId
  )
  {
    mServerId = serverId;
  }

  public String getServerId()
  {
    return mServerId;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // Dispatches on this class's static type.
    encoder.encode(writer, this);
  }
}
