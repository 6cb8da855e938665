/*
 * Mobile authentication error for INVALID_CREDENTIALS that always carries a "details" entry.
 */
package com.jalretia.lib.Error;

public class InvalidCredentialsError extends MobileAuthenticationError {

    /**
     * Sets "details" to an empty string, so the key exists whichever constructor is used.
     */
    public InvalidCredentialsError() {
        super(ErrorCodes.INVALID_CREDENTIALS);
        setDetail("details", "");
    }

    public InvalidCredentialsError(String details) {
        super(ErrorCodes.INVALID_CREDENTIALS);
        setDetail("details", details);
    }
}
