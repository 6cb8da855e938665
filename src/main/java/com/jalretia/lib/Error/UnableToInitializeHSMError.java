/*
 * Blocking error for an operation whose HSM initialization failed; it carries no details.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class UnableToInitializeHSMError extends OperationBlockingError {
    public UnableToInitializeHSMError(ZEOperation op){
        super(op, ErrorCodes.UNABLE_TO_INITIALIZE_HSM);
    }
}
