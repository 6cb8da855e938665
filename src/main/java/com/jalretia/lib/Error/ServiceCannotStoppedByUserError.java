/*
 * Error with no arguments that carries only the SERVICE_CANNOT_STOPPED_BY_USER code.
 */
package com.jalretia.lib.Error;

public class ServiceCannotStoppedByUserError extends ZxError
{
  public ServiceCannotStoppedByUserError()
  {
    super( ErrorCodes.SERVICE_CANNOT_STOPPED_BY_USER );
  }
}
