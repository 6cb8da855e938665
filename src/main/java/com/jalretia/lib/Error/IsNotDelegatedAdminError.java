/*
 * Raised with NOT_DELEGATED_ADMIN and names the account in the "account" detail.
 */
package com.jalretia.lib.Error;

public class IsNotDelegatedAdminError extends ZxError {
    public IsNotDelegatedAdminError(String account) {
        super(ErrorCodes.NOT_DELEGATED_ADMIN);
        setDetail("account",account);
    }
}
