/*
 * Contract for writing a recurrence's calendar type through an AsWriter; CalendarRecurrenceEncoder
 * calls it only when one is set.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.types.CalendarType;

import java.io.IOException;

public interface AppointmentCalendarTypeEncoder {
  void encode(AsWriter asWriter, CalendarType calendarType) throws IOException;
}
