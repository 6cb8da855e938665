/*
 * Mobile authentication error, HTTP 401, with the NO_DOMAIN_SPECIFIED code and no details.
 */
package com.jalretia.lib.Error;

public class NoDomainSpecifiedError extends MobileAuthenticationError
{
  public NoDomainSpecifiedError()
  {
    super(ErrorCodes.NO_DOMAIN_SPECIFIED);
  }
}
