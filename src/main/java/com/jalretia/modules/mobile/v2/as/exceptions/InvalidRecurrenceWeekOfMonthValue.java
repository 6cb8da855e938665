package com.jalretia.modules.mobile.v2.as.exceptions;

/**
 * WeekOfMonth of a recurrence is out of range.
 */
public class InvalidRecurrenceWeekOfMonthValue extends InvalidSyncRequestException
{
  public InvalidRecurrenceWeekOfMonthValue()
  {
    super("WeekOfMonth of a recurrence is out of range");
  }
}
