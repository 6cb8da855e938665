/*
 * Carries the overall ItemOperationsResponseStatus of an ItemOperations response. Jackson builds
 * it from the "status" property, and encode hands it to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.types.ItemOperationsResponseStatus;

import java.io.IOException;

/**
 * Global status of an ItemOperations response.
 */
public class ItemOperationsResponseEvent implements Event
{
  private final ItemOperationsResponseStatus mStatus;

  @JsonCreator
  public ItemOperationsResponseEvent(
    @JsonProperty("status") ItemOperationsResponseStatus status
  )
  {
    mStatus = status;
  }

  public ItemOperationsResponseStatus getStatus()
  {
    return mStatus;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // Java resolves the overload from the static type of this, so the Encoder gets the method
    // written for ItemOperationsResponseEvent.
    encoder.encode(writer, this);
  }
}
