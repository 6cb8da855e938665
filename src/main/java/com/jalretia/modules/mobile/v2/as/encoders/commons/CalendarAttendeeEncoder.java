/*
 * Contract for writing output for one calendar event's data through an AsWriter.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarEventData;

import java.io.IOException;

public interface CalendarAttendeeEncoder {
  void encode(AsWriter asWriter, CalendarEventData syncCommand)
    throws IOException;
}
