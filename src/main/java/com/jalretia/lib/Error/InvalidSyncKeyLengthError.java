/*
 * Sync-object error for INVALID_SYNC_KEY_LENGTH that records the offending length as an int
 * detail.
 */
package com.jalretia.lib.Error;

public class InvalidSyncKeyLengthError extends InvalidSyncObjectError {
    public InvalidSyncKeyLengthError(final int length) {
        super(ErrorCodes.INVALID_SYNC_KEY_LENGTH);
        setDetail("length", length);
    }
}
