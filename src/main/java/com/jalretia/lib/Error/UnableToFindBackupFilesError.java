/*
 * Blocking error for backup files that cannot be found, built with or without an owning operation;
 * it records no details.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToFindBackupFilesError extends OperationBlockingError {
    public UnableToFindBackupFilesError() {
        super(ErrorCodes.UNABLE_TO_FIND_BACKUP_FILES);
    }

    /**
     * This form passes op on to the superclass, while the no-argument form leaves it out.
     */
    public UnableToFindBackupFilesError(ZEOperation op) {
        super(op, ErrorCodes.UNABLE_TO_FIND_BACKUP_FILES);
    }
}
