package com.jalretia.modules.mobile.v2.as.exceptions;

/**
 * IsLeapMonth, CalendarType or FirstDayOfWeek of a recurrence is out of range.
 */
public class InvalidRecurrenceLeapMonthValue extends InvalidSyncRequestException
{
  public InvalidRecurrenceLeapMonthValue()
  {
    super("IsLeapMonth, CalendarType or FirstDayOfWeek of a recurrence is out of range");
  }
}
