package com.jalretia.modules.mobile.v2.as.exceptions;

/**
 * An element of a recurrence does not fit its type.
 */
public class InvalidRecurrenceType extends InvalidSyncRequestException
{
  public InvalidRecurrenceType()
  {
    super("An element of a recurrence does not fit its type");
  }
}
