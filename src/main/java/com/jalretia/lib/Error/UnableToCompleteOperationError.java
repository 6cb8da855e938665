/*
 * Blocking error that ends an operation and records the operation's id and the list of error
 * messages collected for it.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

import java.util.List;

public class UnableToCompleteOperationError extends OperationBlockingError {
    public UnableToCompleteOperationError(ZEOperation op,List<String> errors) {
        super(op, ErrorCodes.UNABLE_TO_COMPLETE_OPERATION);
        // op is dereferenced here for its id, so it must be non-null even though the superclass
        // also receives it.
        setDetail("id", op.getUUId().toString());
        setDetail("errors", errors);
    }
}
