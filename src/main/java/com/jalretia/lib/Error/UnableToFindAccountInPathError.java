/*
 * Error for an account that is missing from a path; it records both values and carries the
 * UNABLE_TO_FIND_BACKUP_IN_PATH code.
 */
package com.jalretia.lib.Error;

public class UnableToFindAccountInPathError extends ZxError {
    public UnableToFindAccountInPathError(String account,String path) {
        super(ErrorCodes.UNABLE_TO_FIND_BACKUP_IN_PATH);
        setDetail("account",account);
        setDetail("path",path);
    }
}
