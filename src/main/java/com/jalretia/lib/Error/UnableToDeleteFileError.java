/*
 * Blocking error for a file that could not be deleted; it stores the given name under the "path"
 * key.
 */
package com.jalretia.lib.Error;

public class UnableToDeleteFileError extends OperationBlockingError {
    public UnableToDeleteFileError(String fileName) {
        super(ErrorCodes.UNABLE_TO_DELETE_FILE);
        setDetail("path",fileName);
    }
}
