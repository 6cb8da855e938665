/*
 * Blocking error tied to an operation that failed to restore an item.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToRestoreZEItemError extends OperationBlockingError {
   public UnableToRestoreZEItemError(ZEOperation op) {
      super(op, ErrorCodes.UNABLE_TO_RESTORE_ZEITEM);
   }
}
