/*
 * Mobile-not-enabled error with the fixed ACCOUNT_NOT_ENABLED_FOR_MOBILE code and no details.
 */
package com.jalretia.lib.Error;

public class AccountNotEnabledForMobileError extends MobileNotEnabledError
{
    public AccountNotEnabledForMobileError()
    {
        super(ErrorCodes.ACCOUNT_NOT_ENABLED_FOR_MOBILE);
    }
}
