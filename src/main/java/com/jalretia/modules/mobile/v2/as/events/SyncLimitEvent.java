/*
 * Holds one integer limit for Sync, set from the JSON "limit" field. encode passes the event to
 * the Encoder's overload for this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * The maximum number of collections or items a Sync may ask for.
 */
public class SyncLimitEvent implements Event
{
  /**
   * Stored as given, so zero or a negative value would also reach the Encoder.
   */
  private final int mLimit;

  @JsonCreator
  public SyncLimitEvent(
    @JsonProperty("limit") int limit
  )
  {
    mLimit = limit;
  }

  public int getLimit()
  {
    return mLimit;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
