/*
 * Carries a server id and the changed email event data for an existing message; Jackson can build
 * it from JSON and encode hands it to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.data.EmailEventData;

import java.io.IOException;

public class ChangeEmailEvent implements Event {

  private final String mServerId;
  private final EmailEventData mEmailEventData;

  /**
   * The parameter named calendarEventData is read from the JSON key "emailEventData" into
   * mEmailEventData; null is stored as given.
   */
  @JsonCreator
  public ChangeEmailEvent(final @JsonProperty("serverId") String serverId,
                          final @JsonProperty("emailEventData") EmailEventData calendarEventData) {
    mServerId = serverId;
    mEmailEventData = calendarEventData;
  }

  public String getServerId() {
    return mServerId;
  }

  public EmailEventData getEmailEventData() {
    return mEmailEventData;
  }

  /**
   * The static type ChangeEmailEvent picks the matching Encoder overload.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
