/*
 * Operation-blocking error for a failed file write, storing the file under detail "file".
 */
package com.jalretia.lib.Error;

public class UnableToWriteFileError extends OperationBlockingError {
    public UnableToWriteFileError(String file) {
        super( ErrorCodes.UNABLE_TO_WRITE_ON_FILE );
        setDetail("file", file );
    }
}
