package com.jalretia.lib.Error;

/**
 * Class for the cases when mobile sync has been disabled by the user
 *
 */
public class MobileDisabledByUserError extends ZxError
{
  /**
   * Not an authentication error, so it carries no HTTP status.
   */
  public MobileDisabledByUserError()
  {
    super(ErrorCodes.MOBILE_DISABLED_BY_USER);
  }


}
