/*
 * Authentication error whose "detail" is either empty or the given text prefixed with a colon and
 * a space, for example "expired" becomes ": expired".
 */
package com.jalretia.lib.Error;

public class AuthenticationError extends ZxError
{
  public AuthenticationError()
  {
    super(ErrorCodes.AUTHENTICATION_ERROR);
    this.setDetail("detail", "");
  }

  public AuthenticationError(String s)
  {
    super(ErrorCodes.AUTHENTICATION_ERROR);
    this.setDetail("detail", ": " + s);
  }
}
