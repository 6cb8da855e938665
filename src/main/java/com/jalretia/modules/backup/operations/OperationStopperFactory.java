package com.jalretia.modules.backup.operations;

import com.jalretia.lib.operations.GenericOperationStopper;
import com.jalretia.lib.operations.OperationId;

/**
 * Gives each operation the stopper that the stop commands reach through its id.
 */
public class OperationStopperFactory
{
  public GenericOperationStopper createOperationStopper(OperationId operationId)
  {
    return new GenericOperationStopper(operationId);
  }
}
