/*
 * Error with no arguments that carries only the RECURRENCE_NOT_SUPPORTED code.
 */
package com.jalretia.lib.Error;

public class RecurrenceTypeNotSupported extends ZxError
{
  public RecurrenceTypeNotSupported()
  {
    super( ErrorCodes.RECURRENCE_NOT_SUPPORTED );
  }
}
