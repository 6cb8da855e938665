/*
 * Carries the server id, status and optional email data of one email fetch, and hands itself to
 * the encoder overload for its type.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

/**
 * Result of a Fetch of an email.
 */
public class EmailFetchResponseEvent implements Event
{
  private final String mServerId;
  private final SyncStatus mStatus;
  /**
   * May be empty, so a response can report a status with no email content.
   */
  private final Optional<EmailEventData> mEmailEventData;

  /**
   * Jackson builds the event through this constructor from the three named properties.
   */
  @JsonCreator
  public EmailFetchResponseEvent(
    @JsonProperty("serverId") String serverId,
    @JsonProperty("status") SyncStatus status,
    @JsonProperty("emailEventData") Optional<EmailEventData> emailEventData
  )
  {
    mServerId = serverId;
    mStatus = status;
    mEmailEventData = emailEventData;
  }

  public String getServerId()
  {
    return mServerId;
  }

  public SyncStatus getStatus()
  {
    return mStatus;
  }

  public Optional<EmailEventData> getEmailEventData()
  {
    return mEmailEventData;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // As with the other events, the static type of this selects the email fetch overload.
    encoder.encode(writer, this);
  }
}
