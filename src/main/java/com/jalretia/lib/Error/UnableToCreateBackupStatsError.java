/*
 * Blocking error, tied to an operation, for backup statistics that cannot be created; it records
 * no details.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToCreateBackupStatsError extends OperationBlockingError {
    public UnableToCreateBackupStatsError(ZEOperation op) {
        super(op, ErrorCodes.UNABLE_TO_CREATE_BACKUP_STATS);
    }
}
