/*
 * Stand-in for a class of the host mail server that the code names: AuthTokenException, the
 * error of reading an auth token, as the server's own code names it (the ZAL layer's
 * AuthTokenException under this name).
 */
package com.zimbra.cs.account;

public class AuthTokenException extends org.openzal.zal.exceptions.AuthTokenException
{
  public AuthTokenException(String message)
  {
    super(message);
  }
}
