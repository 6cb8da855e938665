/*
 * Critical operation-blocking error with the MISSING_MID_ATTRIBUTE code and no associated
 * operation.
 */
package com.jalretia.lib.Error;

public class MissingMidAttributeError extends OperationBlockingError
{
  public MissingMidAttributeError()
  {
    super(ErrorCodes.MISSING_MID_ATTRIBUTE);
  }
}
