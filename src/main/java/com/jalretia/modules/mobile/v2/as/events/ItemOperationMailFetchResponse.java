/*
 * Reports one email fetched through ItemOperations: its server id, an ItemOperationsResponseStatus
 * and, when there is one, the email data. Jackson builds it from the serverId, status and
 * emailEventData properties. encode hands it to the Encoder so the overload for this class writes
 * it.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.modules.mobile.v2.as.events.types.ItemOperationsResponseStatus;

import java.io.IOException;

/**
 * One email fetched by ItemOperations.
 */
public class ItemOperationMailFetchResponse implements Event
{
  private final String mServerId;
  private final ItemOperationsResponseStatus mStatus;
  /**
   * The email body may be absent, for example when only a status is returned. Callers must check
   * the Optional and not assume data comes with every status.
   */
  private final Optional<EmailEventData> mEmailEventData;

  @JsonCreator
  public ItemOperationMailFetchResponse(
    @JsonProperty("serverId") String serverId,
    @JsonProperty("status") ItemOperationsResponseStatus status,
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

  public ItemOperationsResponseStatus getStatus()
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
    encoder.encode(writer, this);
  }
}
