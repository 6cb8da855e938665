/*
 * Mobile authentication error for an account that cannot be found from an id, carrying free-form
 * details.
 */
package com.jalretia.lib.Error;

public class UnableToRetrieveAccountFromIdError extends MobileAuthenticationError {
    public UnableToRetrieveAccountFromIdError(String details){
        super(ErrorCodes.UNABLE_TO_RETRIEVE_ACCOUNT_FROM_ID);
        setDetail("details", details);
    }
}
