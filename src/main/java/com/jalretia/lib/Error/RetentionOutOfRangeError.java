/*
 * Error with no arguments that carries only the RETENTION_OUT_OF_RANGE code.
 */
package com.jalretia.lib.Error;

public class RetentionOutOfRangeError extends ZxError
{
  public RetentionOutOfRangeError()
  {
    super(ErrorCodes.RETENTION_OUT_OF_RANGE);
  }
}
