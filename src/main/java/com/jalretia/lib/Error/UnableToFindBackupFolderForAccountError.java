/*
 * Error that names an account whose backup folder cannot be found.
 */
package com.jalretia.lib.Error;

public class UnableToFindBackupFolderForAccountError extends ZxError {
    public UnableToFindBackupFolderForAccountError(String account) {
        super(ErrorCodes.UNABLE_TO_FIND_BACKUP_FOLDER_FOR_ACCOUNT);
        setDetail("account",account);
    }
}
