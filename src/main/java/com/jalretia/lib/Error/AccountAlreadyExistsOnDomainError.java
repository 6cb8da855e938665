/*
 * Error using the ACCOUNT_ALREADY_EXISTS_ON_DOMAIN code that records the given domain and account
 * names as two details.
 */
package com.jalretia.lib.Error;

public class AccountAlreadyExistsOnDomainError extends ZxError {
    public AccountAlreadyExistsOnDomainError(String account, String domain) {
        super(ErrorCodes.ACCOUNT_ALREADY_EXISTS_ON_DOMAIN);
        this.setDetail("domain", domain);
        this.setDetail("account", account);
    }
}
