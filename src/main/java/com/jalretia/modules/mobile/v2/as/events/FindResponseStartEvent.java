/*
 * Opens a Find response with one of two statuses, which the encoder for this type writes.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * Opens a Find response.
 */
public class FindResponseStartEvent implements Event
{
  private final Status mStatus;

  @JsonCreator
  public FindResponseStartEvent(
    @JsonProperty("status") Status status
  )
  {
    mStatus = status;
  }

  public Status getStatus()
  {
    return mStatus;
  }

  /**
   * Each status keeps the numeric code passed to its constructor: Success is 1 and InvalidRequest
   * is 2.
   */
  public enum Status
  {
    Success(1),
    InvalidRequest(2);

    private final int mCode;

    Status(int code)
    {
      mCode = code;
    }

    /**
     * Returns the numeric code, as opposed to the constant name that Jackson writes by default
     * when it serializes the event.
     */
    public int getCode()
    {
      return mCode;
    }
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // Dispatches by this class's static type.
    encoder.encode(writer, this);
  }
}
