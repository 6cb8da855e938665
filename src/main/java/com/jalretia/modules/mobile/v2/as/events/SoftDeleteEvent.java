/*
 * Carries only the server id of the item to be dropped, set from the JSON "serverId" field. encode
 * passes the event to the Encoder's overload for this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * An item that left the synchronization window, so the device drops it.
 */
public class SoftDeleteEvent implements Event
{
  /**
   * Stored as given, with no null or empty check.
   */
  private final String mServerId;

  @JsonCreator
  public SoftDeleteEvent(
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
    encoder.encode(writer, this);
  }
}
