package com.jalretia.lib.Error;

/**
 * Class for the cases when mobile parameters are missing in the request
 *
 */
public class MissingMobileParametersException extends ZxError
{

  public MissingMobileParametersException()
  {
    // Names no parameter; only the error code tells this case apart.
    super(ErrorCodes.MISSING_MOBILE_PARAMETER);
  }
}
