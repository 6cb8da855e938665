/*
 * Mobile authentication error that names the unreachable service under the "service" detail.
 */
package com.jalretia.lib.Error;

public class ServiceNotReachableError extends MobileAuthenticationError
{
  public ServiceNotReachableError(String service)
  {
    super( ErrorCodes.SERVICE_NOT_REACHABLE );
    setDetail( "service", service );
  }
}
