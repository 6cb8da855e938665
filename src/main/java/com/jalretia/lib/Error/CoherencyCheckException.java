/*
 * Base error for coherency checks. It takes a specific code, or falls back to UNKNOWN_ERROR when
 * none is given.
 */
package com.jalretia.lib.Error;

public class CoherencyCheckException extends ZxError
{
  public CoherencyCheckException(ErrorCode errorCode)
  {
    super(errorCode);
  }

  public CoherencyCheckException()
  {
    super(ErrorCodes.UNKNOWN_ERROR);
  }
}
