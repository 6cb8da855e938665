/*
 * Carries the server id, status and optional contact data of one contact fetch, and hands itself
 * to the encoder overload for its type.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.data.ContactEventData;
import com.jalretia.modules.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

/**
 * Result of a Fetch of a contact.
 */
public class ContactFetchResponseEvent implements Event
{
  private final String mServerId;
  private final SyncStatus mStatus;
  /**
   * May be empty, so a response can carry a status without contact data.
   */
  private final Optional<ContactEventData> mContactEventData;

  /**
   * Jackson fills the three fields from the named properties; the class name travels alongside
   * them in the JSON, as Event's type annotation specifies.
   */
  @JsonCreator
  public ContactFetchResponseEvent(
    @JsonProperty("serverId") String serverId,
    @JsonProperty("status") SyncStatus status,
    @JsonProperty("contactEventData") Optional<ContactEventData> contactEventData
  )
  {
    mServerId = serverId;
    mStatus = status;
    mContactEventData = contactEventData;
  }

  public String getServerId()
  {
    return mServerId;
  }

  public SyncStatus getStatus()
  {
    return mStatus;
  }

  public Optional<ContactEventData> getContactEventData()
  {
    return mContactEventData;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // Overload resolution on this class picks the contact fetch writer.
    encoder.encode(writer, this);
  }
}
