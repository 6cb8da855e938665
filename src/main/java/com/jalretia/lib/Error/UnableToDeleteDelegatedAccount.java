/*
 * Error for a delegated account that could not be removed; it carries only the
 * UNABLE_TO_REMOVE_DELEGATED code.
 */
package com.jalretia.lib.Error;

public class UnableToDeleteDelegatedAccount extends ZxError {
    public UnableToDeleteDelegatedAccount() {
        super(ErrorCodes.UNABLE_TO_REMOVE_DELEGATED);
    }
}
