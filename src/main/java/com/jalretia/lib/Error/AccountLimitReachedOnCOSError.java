/*
 * Error using the ACCOUNT_LIMIT_REACHED_ON_COS code. It records the class-of-service name, the
 * domain and the account count, passed as a long, as three details.
 */
package com.jalretia.lib.Error;

public class AccountLimitReachedOnCOSError extends ZxError {
    public AccountLimitReachedOnCOSError(String cos, String domain, long accountsCount) {
        super(ErrorCodes.ACCOUNT_LIMIT_REACHED_ON_COS);
        this.setDetail("cos", cos);
        this.setDetail("domain", domain);
        this.setDetail("count", accountsCount);
    }
}
