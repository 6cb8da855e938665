/*
 * Mobile authentication error, HTTP 401, with the NO_AUTH_PROVIDED code and no details.
 */
package com.jalretia.lib.Error;

public class NoAuthProvidedError extends MobileAuthenticationError
{
  public NoAuthProvidedError()
  {
    super(ErrorCodes.NO_AUTH_PROVIDED);
  }
}
