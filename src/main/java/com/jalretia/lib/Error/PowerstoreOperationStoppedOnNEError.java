/*
 * Operation-stop error for the given ZEOperation, with the code fixed to
 * POWERSTORE_OPERATION_STOPPED_ON_NE through OperationStoppedError.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class PowerstoreOperationStoppedOnNEError extends OperationStoppedError
{
  public PowerstoreOperationStoppedOnNEError(ZEOperation operation)
  {
    super( operation, ErrorCodes.POWERSTORE_OPERATION_STOPPED_ON_NE );
  }
}
