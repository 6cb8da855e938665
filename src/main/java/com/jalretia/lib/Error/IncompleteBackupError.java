/*
 * Operation-blocking error for an incomplete backup, bound to the given operation context.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class IncompleteBackupError extends OperationBlockingError {

  public IncompleteBackupError(ZEOperation context) {
    super(context, ErrorCodes.INCOMPLETE_BACKUP);
  }
}
