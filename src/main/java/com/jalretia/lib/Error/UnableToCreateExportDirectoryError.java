/*
 * Critical error, tied to an operation, for an export directory that cannot be created; it records
 * the path.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToCreateExportDirectoryError extends OperationCriticalError {
    public UnableToCreateExportDirectoryError(ZEOperation op,String path) {
        super(op,ErrorCodes.UNABLE_TO_CREATE_EXPORT_DIRECTORY);
        setDetail("path", path);
    }
}
