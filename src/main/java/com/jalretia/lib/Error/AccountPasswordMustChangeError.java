/*
 * Mobile authentication error with the fixed ACCOUNT_PASSWORD_MUST_CHANGE code and no details.
 */
package com.jalretia.lib.Error;

public class AccountPasswordMustChangeError extends MobileAuthenticationError
{
  public AccountPasswordMustChangeError()
  {
    super(ErrorCodes.ACCOUNT_PASSWORD_MUST_CHANGE);
  }
}
