/*
 * Holds one parsed exception to a recurring calendar item: its own calendar data, the start time
 * of the occurrence it replaces, and a deleted flag, each optional. CalendarExceptionParser builds
 * it, and Jackson can rebuild it from JSON through the annotated constructor using the property
 * names calendarData, startTime and exceptionDelete.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.Optional;

import java.time.ZonedDateTime;

public class CalendarException
{
  private final Optional<CalendarCommandData> mCalendarData;
  private Optional<ZonedDateTime> mStartTime;
  private final Optional<Boolean> mExceptionDelete;

  @JsonCreator
  public CalendarException(
    @JsonProperty(value = "calendarData") Optional<CalendarCommandData> calendarData,
    @JsonProperty(value = "startTime") Optional<ZonedDateTime> startTime,
    @JsonProperty(value = "exceptionDelete") Optional<Boolean> exceptionDelete
  )
  {
    mCalendarData = calendarData;
    mStartTime = startTime;
    mExceptionDelete = exceptionDelete;
  }

  public Optional<CalendarCommandData> getCalendarData()
  {
    return mCalendarData;
  }

  public Optional<ZonedDateTime> getStartTime()
  {
    return mStartTime;
  }

  public Optional<Boolean> getExceptionDelete()
  {
    return mExceptionDelete;
  }
}
