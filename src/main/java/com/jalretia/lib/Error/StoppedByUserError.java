/*
 * Stop error with the STOPPED_BY_USER code. It is built from either a ZEOperation or only an
 * OperationId, matching the two OperationStoppedError constructors.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.OperationId;
import com.jalretia.lib.operations.ZEOperation;

public class StoppedByUserError extends OperationStoppedError
{
  public StoppedByUserError(ZEOperation op)
  {
    super( op, ErrorCodes.STOPPED_BY_USER );
  }
  public StoppedByUserError(OperationId id)
  {
    super( id, ErrorCodes.STOPPED_BY_USER );
  }
}
