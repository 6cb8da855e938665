/*
 * Error with no arguments that carries only the OPERATION_NOT_ALREADY_STARTED code.
 */
package com.jalretia.lib.Error;

public class OperationNotAlreadyStartedError extends ZxError
{
  public OperationNotAlreadyStartedError()
  {
    super( ErrorCodes.OPERATION_NOT_ALREADY_STARTED );
  }
}
