/*
 * Holds a picture result for one resolved recipient: a status and, when present, the image bytes.
 * Jackson builds it from the "status" and "data" properties. A recipient holds a list of these.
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
 * Picture of a resolved recipient.
 */
public class ResolveRecipientsPictureEvent implements Event
{
  private final ResolveRecipientsStatus mStatus;
  /**
   * The byte array inside the Optional is shared with whoever built the event, so neither side
   * should change it after construction.
   */
  private final Optional<byte[]> mData;

  @JsonCreator
  public ResolveRecipientsPictureEvent(
    @JsonProperty("status") ResolveRecipientsStatus status,
    @JsonProperty("data") Optional<byte[]> data
  )
  {
    mStatus = status;
    mData = data;
  }

  public ResolveRecipientsStatus getStatus()
  {
    return mStatus;
  }

  public Optional<byte[]> getData()
  {
    return mData;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
