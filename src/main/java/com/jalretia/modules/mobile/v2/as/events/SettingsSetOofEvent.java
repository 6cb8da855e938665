/*
 * Holds the integer status of a Settings out-of-office change, set once from the JSON "status"
 * field. encode passes the event to the Encoder's overload for this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * Status of the out-of-office settings set through Settings.
 */
public class SettingsSetOofEvent implements Event
{
  /**
   * A raw status number, passed on with no range check.
   */
  private final int mStatus;

  @JsonCreator
  public SettingsSetOofEvent(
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
