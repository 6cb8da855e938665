/*
 * Raised with the INVALID_HSM_POLICIES code and carries no details.
 */
package com.jalretia.lib.Error;

public class InvalidHSMPoliciesError extends ZxError {
    public InvalidHSMPoliciesError() {
        super(ErrorCodes.INVALID_HSM_POLICIES);
    }
}
