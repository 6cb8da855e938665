/*
 * Blocking error for a backup state that could not be cloned; it carries only its code.
 */
package com.jalretia.lib.Error;

public class UnableToCloneBackupStateError extends OperationBlockingError {
    public UnableToCloneBackupStateError() {
        super(ErrorCodes.UNABLE_TO_CLONE_BACKUP_STATE);
    }
}
