/*
 * Blocking error tied to an operation that could not handle the server configuration.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToHandleServerConfigError extends OperationBlockingError {
    public UnableToHandleServerConfigError(ZEOperation op){
        super(op, ErrorCodes.UNABLE_HANDLE_SERVER_CONFIG);
    }
}
