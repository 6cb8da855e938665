/*
 * Contract for writing a recurrence's calendar type; TaskRecurrenceDataEncoder calls it only when
 * the recurrence has a calendar type.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.types.CalendarType;

import java.io.IOException;

public interface TaskCalendarTypeEncoder
{
  void encode(AsWriter aAsStream, CalendarType aType) throws IOException;
}
