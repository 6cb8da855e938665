/*
 * Pairs a server id with the changed calendar event data for an existing item; Jackson can create
 * it from JSON and encode forwards it to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarEventData;

import java.io.IOException;

public class ChangeCalendarEvent implements Event {

  private final String mServerId;
  private final CalendarEventData mCalendarEventData;

  /**
   * Fills the fields from the JSON keys "serverId" and "calendarEventData" without validation, so
   * a missing key yields null by default.
   */
  @JsonCreator
  public ChangeCalendarEvent(final @JsonProperty("serverId")  String serverId,
                             final @JsonProperty("calendarEventData") CalendarEventData calendarEventData){
    mServerId = serverId;
    mCalendarEventData = calendarEventData;
  }

  public String getServerId() {
    return mServerId;
  }

  public CalendarEventData getCalendarEventData() {
    return mCalendarEventData;
  }

  /**
   * The overload taking ChangeCalendarEvent is selected, keeping change output separate from
   * AddNewCalendarEvent output.
   */
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
