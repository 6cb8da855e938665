/*
 * Sync-object error for INVALID_FLAG_STATUS_VALUE that keeps the rejected status as the "value"
 * detail.
 */
package com.jalretia.lib.Error;

public class InvalidFlagStatusValueError extends InvalidSyncObjectError {
    public InvalidFlagStatusValueError(String status) {
        super(ErrorCodes.INVALID_FLAG_STATUS_VALUE);
        setDetail("value", status);
    }
}
