package com.jalretia.lib;

import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.operations.ZEOperation;

/**
 * Blocking error for an operation, carrying a generic error built from the given description.
 *
 * @deprecated (See {@link com.jalretia.lib.Error.OperationBlockingError})
 */
@Deprecated
public class ZEDeferOperation extends OperationBlockingError
{
  /**
   * Wraps the description in a GenericError and hands it to the superclass with the operation.
   */
  public ZEDeferOperation(ZEOperation op, String description)
  {
    super(op,new GenericError(description));
  }
}
