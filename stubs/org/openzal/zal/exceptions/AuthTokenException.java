/*
 * Stand-in for the host mail server's ZAL layer: AuthTokenException, an auth token that cannot be accepted.
 */
package org.openzal.zal.exceptions;

public class AuthTokenException extends ZimbraException
{
  public AuthTokenException(String message)
  {
    super(message);
  }
}
