/*
 * Error naming a domain; its "count" detail receives the limit argument rather than a counted
 * number of accounts.
 */
package com.jalretia.lib.Error;

public class AccountLimitReachedOnDomainError extends ZxError {
    public AccountLimitReachedOnDomainError(String domain, int limit) {
        super(ErrorCodes.ACCOUNT_LIMIT_REACHED_ON_DOMAIN);
        this.setDetail("domain", domain);
        this.setDetail("count", limit);
    }
}
