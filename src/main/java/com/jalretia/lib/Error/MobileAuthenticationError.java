package com.jalretia.lib.Error;

/**
 * General Exception for the authentication part for mobile access
 *
 */
public class MobileAuthenticationError extends ZxError
{
  private final int mHttpErrorCode;

  /**
   * Any plain error code is treated as an authentication failure with status 401.
   */
  public MobileAuthenticationError(ErrorCode type)
  {
    super(type);
    // HTTP 401 Unauthorized
    this.mHttpErrorCode = 401;
  }

  /**
   * Internal failures map to 500; the wrapped code is unwrapped through getCode.
   */
  public MobileAuthenticationError(final InternalServerError type)
  {
    super(type.getCode());
    // HTTP 500 Internal Server Error
    this.mHttpErrorCode = 500;
  }

  public int getHttpErrorCode()
  {
    return this.mHttpErrorCode;
  }
}
