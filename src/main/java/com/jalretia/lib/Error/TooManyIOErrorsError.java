/*
 * Operation-blocking error for exceeding the I/O error limit. It stores that limit under
 * "maxCount" and the most recent error text under "lastError". Only the first constructor also
 * ties the error to a ZEOperation.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class TooManyIOErrorsError extends OperationBlockingError
{
  public TooManyIOErrorsError(ZEOperation op, int maxCount, String lastError)
  {
    super( op, ErrorCodes.TOO_MANY_IO_ERRORS );
    setDetail( "maxCount", maxCount );
    setDetail( "lastError", lastError );
  }

  public TooManyIOErrorsError(int maxTrivialIoAllowed, String lastError)
  {
    super( ErrorCodes.TOO_MANY_IO_ERRORS );
    setDetail( "maxCount", maxTrivialIoAllowed );
    setDetail( "lastError", lastError );
  }
}
