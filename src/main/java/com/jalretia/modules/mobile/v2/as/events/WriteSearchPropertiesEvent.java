/*
 * Wraps the optional EmailEventData of one email search hit, and appears as the optional
 * properties of a SearchStoreResultEvent. Jackson fills it from "emailData", and encode passes it
 * to the Encoder's overload for this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;

import java.io.IOException;

/**
 * Properties of one email found by a search.
 */
public class WriteSearchPropertiesEvent implements Event
{
  private final Optional<EmailEventData> mEmailData;

  @JsonCreator
  public WriteSearchPropertiesEvent(
    @JsonProperty("emailData") Optional<EmailEventData> emailData
  )
  {
    // Stored as given, so a null is not turned into an empty Optional.
    mEmailData = emailData;
  }

  public Optional<EmailEventData> getEmailData()
  {
    return mEmailData;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
