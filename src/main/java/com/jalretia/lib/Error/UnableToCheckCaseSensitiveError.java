/*
 * Blocking error for a failed case-sensitivity check that records the message of the exception
 * that caused it.
 */
package com.jalretia.lib.Error;

public class UnableToCheckCaseSensitiveError extends OperationBlockingError {
    public UnableToCheckCaseSensitiveError(Exception e) {
        super(ErrorCodes.UNABLE_TO_CHECK_CASE_SENSITIVE);
        // e must be non-null; its message may itself be null and is passed on as given.
        setDetail("error", e.getMessage());
    }
}
