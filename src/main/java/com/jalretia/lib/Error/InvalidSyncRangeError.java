/*
 * Sync-object error for INVALID_RANGE that keeps the rejected range as "range".
 */
package com.jalretia.lib.Error;

public class InvalidSyncRangeError extends InvalidSyncObjectError {
    public InvalidSyncRangeError(String range) {
        super(ErrorCodes.INVALID_RANGE);
        setDetail("range", range);
    }
}
