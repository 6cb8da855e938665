/*
 * Sync-object error for INVALID_NUMBER that keeps the error text under "error".
 */
package com.jalretia.lib.Error;

public class InvalidSyncNumberError extends InvalidSyncObjectError {
    public InvalidSyncNumberError(String error) {
        super(ErrorCodes.INVALID_NUMBER);
        setDetail("error", error);
    }
}
