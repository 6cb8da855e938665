/*
 * Mobile authentication error with the fixed ACCOUNT_LOCKED code and no details.
 */
package com.jalretia.lib.Error;

public class AccountLockedError extends MobileAuthenticationError
{
    public AccountLockedError() {
        super(ErrorCodes.ACCOUNT_LOCKED);
    }
}
