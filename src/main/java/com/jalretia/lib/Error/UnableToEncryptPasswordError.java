/*
 * Error for a password that could not be encrypted; it records the details the caller supplies.
 */
package com.jalretia.lib.Error;

public class UnableToEncryptPasswordError extends ZxError {
    public UnableToEncryptPasswordError(String details) {
        super(ErrorCodes.UNABLE_TO_ENCRYPT_PASSWORD);
        setDetail("details",details);
    }
}
