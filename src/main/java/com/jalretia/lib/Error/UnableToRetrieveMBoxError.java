/*
 * Blocking error tied to an operation that could not retrieve a mailbox.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToRetrieveMBoxError extends OperationBlockingError {
   public UnableToRetrieveMBoxError(ZEOperation op) {
      super(op, ErrorCodes.UNABLE_TO_RETRIEVE_MBOX);
   }
}
