/*
 * Carries the reply to a Settings out-of-office query: an integer status, the OofStatusType state,
 * optional start and end times and an optional reply message. Jackson builds it from the matching
 * JSON fields. encode passes it to the Encoder's overload for this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.OofStatusType;

import java.io.IOException;

/**
 * The out-of-office settings asked through Settings.
 */
public class SettingsGetOofEvent implements Event
{
  private final int mStatus;
  private final OofStatusType mOofState;
  /**
   * The times are plain Long values inside Optional and are stored exactly as given. Nothing here
   * converts them or checks the start against the end.
   */
  private final Optional<Long> mStartTime;
  private final Optional<Long> mEndTime;
  /**
   * An absent message and a present empty string are different values here.
   */
  private final Optional<String> mReplyMessage;

  @JsonCreator
  public SettingsGetOofEvent(
    @JsonProperty("status") int status,
    @JsonProperty("oofState") OofStatusType oofState,
    @JsonProperty("startTime") Optional<Long> startTime,
    @JsonProperty("endTime") Optional<Long> endTime,
    @JsonProperty("replyMessage") Optional<String> replyMessage
  )
  {
    mStatus = status;
    mOofState = oofState;
    mStartTime = startTime;
    mEndTime = endTime;
    mReplyMessage = replyMessage;
  }

  public int getStatus()
  {
    return mStatus;
  }

  public OofStatusType getOofState()
  {
    return mOofState;
  }

  public Optional<Long> getStartTime()
  {
    return mStartTime;
  }

  public Optional<Long> getEndTime()
  {
    return mEndTime;
  }

  public Optional<String> getReplyMessage()
  {
    return mReplyMessage;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // The call resolves to the Encoder overload that takes SettingsGetOofEvent.
    encoder.encode(writer, this);
  }
}
