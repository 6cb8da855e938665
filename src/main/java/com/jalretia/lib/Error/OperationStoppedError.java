/*
 * Error for a stopped operation, built either from a ZEOperation, which goes up to
 * OperationCriticalError, or from an OperationId, whose text is stored under "id". The caller
 * chooses the code in both cases.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.ZEOperation;

public class OperationStoppedError extends OperationCriticalError
{
  public OperationStoppedError( ZEOperation op, ErrorCode errorCode )
  {
    super( op, errorCode );
  }

  public OperationStoppedError( OperationId operationId, ErrorCode operationFinishedOrStopped )
  {
    super( operationFinishedOrStopped );
    setDetail("id", operationId.toString());
  }
}
