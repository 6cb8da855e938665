/*
 * Critical operation error with the BACKUP_TOO_OLD code, always bound to the given operation.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class BackupTooOldError extends OperationCriticalError {
    public BackupTooOldError(ZEOperation operation) {
        super(operation, ErrorCodes.BACKUP_TOO_OLD);
    }
}
