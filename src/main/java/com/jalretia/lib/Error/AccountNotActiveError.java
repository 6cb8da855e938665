/*
 * Error with the ACCOUNT_NOT_ACTIVE code, built from either an account status or a domain status;
 * each constructor adds a "status" detail only for a non-null status.
 */
package com.jalretia.lib.Error;

import java.util.Optional;

import org.openzal.zal.AccountStatus;
import org.openzal.zal.DomainStatus;

public class AccountNotActiveError extends ZxError {
    public AccountNotActiveError(AccountStatus accountStatus) {
        super(ErrorCodes.ACCOUNT_NOT_ACTIVE);
        // Optional.map runs only for its side effect: a null status skips setDetail, so no
        // "status" detail is set, while ACTIVE-like values give ": status is " plus the value.
        Optional.ofNullable(accountStatus).map(status -> setDetail("status", ": status is " + status));
    }
    public AccountNotActiveError(DomainStatus domainStatus) {
        super(ErrorCodes.ACCOUNT_NOT_ACTIVE);
        // Same pattern, but the text is ": domain status " plus the domain status.
        Optional.ofNullable(domainStatus).map(status -> setDetail("status", ": domain status " + status));
    }
}
