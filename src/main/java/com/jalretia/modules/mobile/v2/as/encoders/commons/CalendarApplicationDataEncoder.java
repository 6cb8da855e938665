/*
 * Contract for writing a calendar event's application data through an AsWriter, with the client's
 * BodyPreference passed along for body output.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public interface CalendarApplicationDataEncoder {
  void encode(AsWriter asWriter, CalendarEventData eventData, BodyPreference bodyPreference)
    throws IOException;
}
