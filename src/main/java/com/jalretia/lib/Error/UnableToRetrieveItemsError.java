/*
 * Blocking error tied to an operation that could not retrieve items.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToRetrieveItemsError extends OperationBlockingError {
   public UnableToRetrieveItemsError(ZEOperation op){
      super(op, ErrorCodes.UNABLE_TO_RETRIEVE_ITEMS);
   }
}
