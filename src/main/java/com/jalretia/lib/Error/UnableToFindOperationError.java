/*
 * Signals an operation that cannot be found; it carries only its code.
 */
package com.jalretia.lib.Error;

public class UnableToFindOperationError extends ZxError {
    public UnableToFindOperationError() {
        super(ErrorCodes.UNABLE_TO_FIND_OPERATION);
    }
}
