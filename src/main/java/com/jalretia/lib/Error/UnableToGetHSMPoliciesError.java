/*
 * Error raised when HSM policies cannot be obtained; it carries no details.
 */
package com.jalretia.lib.Error;

public class UnableToGetHSMPoliciesError extends ZxError {
    public UnableToGetHSMPoliciesError(){
        super(ErrorCodes.UNABLE_TO_GET_HSM_POLICIES);
    }
}
