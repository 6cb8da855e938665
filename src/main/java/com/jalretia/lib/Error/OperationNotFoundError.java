/*
 * Error with no arguments that carries only the OPERATION_NOT_FOUND code and no details.
 */
package com.jalretia.lib.Error;

public class OperationNotFoundError extends ZxError
{
  public OperationNotFoundError()
  {
    super( ErrorCodes.OPERATION_NOT_FOUND );
  }
}
