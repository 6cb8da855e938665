/*
 * Blocking error, tied to an operation, for an item that cannot be created; it records no details.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToCreateItemError extends OperationBlockingError {
    public UnableToCreateItemError(ZEOperation op) {
        super(op, ErrorCodes.UNABLE_TO_CREATE_ITEM);
    }
}
