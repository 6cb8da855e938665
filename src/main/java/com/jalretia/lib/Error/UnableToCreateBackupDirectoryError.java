/*
 * Critical error, tied to an operation, for a backup directory that cannot be created; it records
 * the path.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToCreateBackupDirectoryError extends OperationCriticalError {
    public UnableToCreateBackupDirectoryError(ZEOperation op,String path) {
        super(op, ErrorCodes.UNABLE_TO_CREATE_BACKUP_DIRECTORY);
        setDetail("path",path);
    }
}
