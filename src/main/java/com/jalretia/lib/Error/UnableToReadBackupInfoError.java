/*
 * Blocking error tied to an operation that could not read backup information.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToReadBackupInfoError extends OperationBlockingError {
   public UnableToReadBackupInfoError(ZEOperation op) {
      super(op, ErrorCodes.UNABLE_TO_READ_BACKUP_INFO);
   }
}
