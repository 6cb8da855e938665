/*
 * Groups the recipients resolved for one queried address ("to") with a status and an optional
 * recipient count and list. Jackson builds it from the like-named properties.
 * ResolveRecipientsEvent holds a list of these, one for each address.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.ResolveRecipientsStatus;

import java.io.IOException;
import java.util.List;

/**
 * The recipients resolved for one address.
 */
public class ResolveRecipientsResponseEvent implements Event
{
  private final String mTo;
  private final ResolveRecipientsStatus mStatus;
  /**
   * The count is stored separately from the list, and nothing here checks that it matches the
   * list's size.
   */
  private final Optional<Integer> mRecipientCount;
  /**
   * Each element is a ResolveRecipientsRecipientEvent. When the Optional is absent, no recipients
   * are carried for this address.
   */
  private final Optional<List<ResolveRecipientsRecipientEvent>> mRecipient;

  @JsonCreator
  public ResolveRecipientsResponseEvent(
    @JsonProperty("to") String to,
    @JsonProperty("status") ResolveRecipientsStatus status,
    @JsonProperty("recipientCount") Optional<Integer> recipientCount,
    @JsonProperty("recipient") Optional<List<ResolveRecipientsRecipientEvent>> recipient
  )
  {
    mTo = to;
    mStatus = status;
    mRecipientCount = recipientCount;
    mRecipient = recipient;
  }

  public String getTo()
  {
    return mTo;
  }

  public ResolveRecipientsStatus getStatus()
  {
    return mStatus;
  }

  public Optional<Integer> getRecipientCount()
  {
    return mRecipientCount;
  }

  public Optional<List<ResolveRecipientsRecipientEvent>> getRecipient()
  {
    return mRecipient;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
