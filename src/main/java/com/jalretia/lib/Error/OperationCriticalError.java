/*
 * Adds no behaviour: both constructors pass through to OperationBlockingError, so severity is
 * always CRITICAL.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class OperationCriticalError extends OperationBlockingError
{
  public OperationCriticalError(ErrorCode type)
  {
    super(type);
  }

  public OperationCriticalError(ZEOperation op, ErrorCode type)
  {
    super(op, type);
  }
}
