/*
 * Error with no arguments that carries only the TIMEOUT code.
 */
package com.jalretia.lib.Error;

public class TimeoutError extends ZxError
{
  public TimeoutError()
  {
    super( ErrorCodes.TIMEOUT );
  }
}
