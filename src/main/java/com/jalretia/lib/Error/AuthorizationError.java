/*
 * Error with the AUTHORIZATION_ERROR code, carrying the given text as its "error" detail.
 */
package com.jalretia.lib.Error;

public class AuthorizationError extends ZxError {

    public AuthorizationError(String error) {
        super(ErrorCodes.AUTHORIZATION_ERROR);
        this.setDetail("error", error);
    }
}
