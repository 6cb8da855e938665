/*
 * Error for an operation that could not be queued. It reads the operation's info to record its
 * name, the module's commercial name and the given cause, so the operation and its info must not
 * be null.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.Operation;

public class UnableToQueueOperationError extends ZxError {
   public UnableToQueueOperationError(Operation operation, String cause){
      super(ErrorCodes.UNABLE_TO_QUEUE_OPERATION);
      setDetail("name", operation.getOperationInfo().getName());
      setDetail("module", operation.getOperationInfo().getModuleName().getCommercialName());
      setDetail("cause", cause);
   }
}
