/*
 * Top of the ResolveRecipients result: a status and, when present, a list of
 * ResolveRecipientsResponseEvent. Each response in turn holds recipients, and each recipient holds
 * its availability, certificates and pictures. All of these are Events with their own encode.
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
 * Status and responses of a ResolveRecipients request.
 */
public class ResolveRecipientsEvent implements Event
{
  private final ResolveRecipientsStatus mStatus;
  /**
   * An absent Optional and a present but empty list are different states, and callers should
   * handle both.
   */
  private final Optional<List<ResolveRecipientsResponseEvent>> mResponse;

  @JsonCreator
  public ResolveRecipientsEvent(
    @JsonProperty("status") ResolveRecipientsStatus status,
    @JsonProperty("response") Optional<List<ResolveRecipientsResponseEvent>> response
  )
  {
    mStatus = status;
    mResponse = response;
  }

  public ResolveRecipientsStatus getStatus()
  {
    return mStatus;
  }

  public Optional<List<ResolveRecipientsResponseEvent>> getResponse()
  {
    return mResponse;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
