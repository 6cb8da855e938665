/*
 * Creates a new GenericOperationStopper for the given operation id on each call and holds no state
 * of its own.
 */
package com.jalretia.modules.backup.operations;

import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationId;

public class GenericOperationStopperFactory
{
  public GenericOperationStopper buildGenericOperationStopper(OperationId operationId)
  {
    return new GenericOperationStopper(operationId);
  }
}
