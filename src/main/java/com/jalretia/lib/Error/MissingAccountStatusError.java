/*
 * Mobile authentication error, HTTP 401, with the MISSING_ACCOUNT_STATUS code.
 */
package com.jalretia.lib.Error;

public class MissingAccountStatusError extends MobileAuthenticationError
{
  public MissingAccountStatusError()
  {
    super(ErrorCodes.MISSING_ACCOUNT_STATUS);
  }
}
