/*
 * Reports the result of answering one meeting request: the request id, a numeric status and, when
 * there is one, a calendar id. Jackson builds it from the like-named properties, and encode passes
 * it to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;

import java.io.IOException;

/**
 * Result of answering one meeting request.
 */
public class ResultMeetingResponseEvent implements Event
{
  private final String mRequestId;
  /**
   * A plain int stored without a range check; its meaning is left to the Encoder and the callers.
   */
  private final int mStatus;
  /**
   * The calendar id may be absent, so callers must check the Optional before reading it.
   */
  private final Optional<String> mCalendarId;

  @JsonCreator
  public ResultMeetingResponseEvent(
    @JsonProperty("requestId") String requestId,
    @JsonProperty("status") int status,
    @JsonProperty("calendarId") Optional<String> calendarId
  )
  {
    mRequestId = requestId;
    mStatus = status;
    mCalendarId = calendarId;
  }

  public String getRequestId()
  {
    return mRequestId;
  }

  public int getStatus()
  {
    return mStatus;
  }

  public Optional<String> getCalendarId()
  {
    return mCalendarId;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
