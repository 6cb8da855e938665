/*
 * Pairs a server id with contact event data for a newly added contact; Jackson can build it from
 * JSON, and encode routes it to the Encoder method for this class.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.data.ContactEventData;

import java.io.IOException;

public class AddNewContactEvent implements Event {

  private final String mServerId;
  private final ContactEventData mContactEventData;

  /**
   * The second argument, though named calendarEventData, is read from the JSON key
   * "contactEventData" and stored as mContactEventData; missing keys arrive as null by default.
   */
  @JsonCreator
  public AddNewContactEvent(final @JsonProperty("serverId") String serverId,
                       final @JsonProperty("contactEventData") ContactEventData calendarEventData) {
    mServerId = serverId;
    mContactEventData = calendarEventData;
  }

  public String getServerId() {
    return mServerId;
  }

  public ContactEventData getContactEventData() {
    return mContactEventData;
  }

  /**
   * Overload choice uses the static type AddNewContactEvent, so the Encoder method written for
   * this class handles the output.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
