package com.jalretia.modules.mobile.v2.as.exceptions;

/**
 * DayOfWeek of a recurrence is out of range.
 */
public class InvalidRecurrenceDayOfWeek extends InvalidSyncRequestException
{
  public InvalidRecurrenceDayOfWeek()
  {
    super("DayOfWeek of a recurrence is out of range");
  }
}
