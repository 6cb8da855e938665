/*
 * Holds the free/busy result for one resolved recipient: a ResolveRecipientsStatus and, when
 * present, a merged free/busy string. Jackson builds it from the like-named properties. It sits
 * inside ResolveRecipientsRecipientEvent as that event's availability.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.ResolveRecipientsStatus;

import java.io.IOException;

/**
 * Free/busy of a resolved recipient.
 */
public class ResolveRecipientsAvailabilityEvent implements Event
{
  private final ResolveRecipientsStatus mStatus;
  /**
   * The merged free/busy value is kept as an opaque string, and nothing here parses or checks it.
   */
  private final Optional<String> mMergedFreeBusy;

  @JsonCreator
  public ResolveRecipientsAvailabilityEvent(
    @JsonProperty("status") ResolveRecipientsStatus status,
    @JsonProperty("mergedFreeBusy") Optional<String> mergedFreeBusy
  )
  {
    mStatus = status;
    mMergedFreeBusy = mergedFreeBusy;
  }

  public ResolveRecipientsStatus getStatus()
  {
    return mStatus;
  }

  public Optional<String> getMergedFreeBusy()
  {
    return mMergedFreeBusy;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
