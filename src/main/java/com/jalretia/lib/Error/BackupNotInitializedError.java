/*
 * Blocking error with the BACKUP_NOT_INITIALIZED_OP code, created either bound to an operation or
 * without one; both forms use the same code.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class BackupNotInitializedError extends OperationBlockingError {
    public BackupNotInitializedError(ZEOperation operation) {
        super(operation, ErrorCodes.BACKUP_NOT_INITIALIZED_OP);
    }

    public BackupNotInitializedError() {
        super(ErrorCodes.BACKUP_NOT_INITIALIZED_OP);
    }
}
