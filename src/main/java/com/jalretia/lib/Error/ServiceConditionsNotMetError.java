/*
 * Error for service conditions that were not met; it carries the caller's reason under the
 * "reason" detail.
 */
package com.jalretia.lib.Error;

public class ServiceConditionsNotMetError extends ZxError
{
  public ServiceConditionsNotMetError( String reason )
  {
    super( ErrorCodes.SERVICE_CONDITIONS_NOT_MET );
    setDetail( "reason", reason );
  }
}
