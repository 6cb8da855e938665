package com.jalretia.modules.mobile.v2.as.exceptions;

/**
 * MonthOfYear or DayOfMonth of a recurrence is out of range.
 */
public class InvalidRecurrenceMonthOfYear extends InvalidSyncRequestException
{
  public InvalidRecurrenceMonthOfYear()
  {
    super("MonthOfYear or DayOfMonth of a recurrence is out of range");
  }
}
