package com.jalretia.modules.mobile.v2.as.exceptions;

/**
 * Type of a recurrence is not a valid one.
 */
public class InvalidSyncRecurrenceType extends InvalidSyncRequestException
{
  public InvalidSyncRecurrenceType()
  {
    super("Type of a recurrence is not a valid one");
  }
}
