/*
 * Carries only a numeric status for the rights management information request made through
 * Settings. Jackson builds it from the "status" property, and encode passes it to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * Rights management information asked through Settings.
 */
public class RightManagementInformationEvent implements Event
{
  /**
   * Stored as a plain int with no range check.
   */
  private final int mStatus;

  @JsonCreator
  public RightManagementInformationEvent(
    @JsonProperty("status") int status
  )
  {
    mStatus = status;
  }

  public int getStatus()
  {
    return mStatus;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
