/*
 * Blocking error for a directory that cannot be created; it records the path and can be built with
 * or without an owning operation.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToCreateDirectoryError extends OperationBlockingError {
    /**
     * Use this form when no operation is in scope; it records the same detail as the
     * operation-bound constructor.
     */
    public UnableToCreateDirectoryError(String path) {
        super(ErrorCodes.UNABLE_TO_CREATE_DIRECTORY);
        setDetail("path", path);
    }

    public UnableToCreateDirectoryError(ZEOperation op, String path) {
        super(op,ErrorCodes.UNABLE_TO_CREATE_DIRECTORY);
        setDetail("path", path);
    }
}
