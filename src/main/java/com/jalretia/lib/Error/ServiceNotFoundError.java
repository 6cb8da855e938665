/*
 * Error with no arguments that carries only the SERVICE_NOT_FOUND code.
 */
package com.jalretia.lib.Error;

public class ServiceNotFoundError extends ZxError
{
  public ServiceNotFoundError()
  {
    super(ErrorCodes.SERVICE_NOT_FOUND);
  }
}
