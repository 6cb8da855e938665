/*
 * Sync-object error for INVALID_STATUS that takes the bad status as text or as a number and stores
 * either under the same "status" key.
 */
package com.jalretia.lib.Error;

public class InvalidSyncStatusError extends InvalidSyncObjectError {
    public InvalidSyncStatusError(String status) {
        super(ErrorCodes.INVALID_STATUS);
        setDetail("status", status);
    }

    public InvalidSyncStatusError(int status) {
        super(ErrorCodes.INVALID_STATUS);
        setDetail("status", status);
    }
}
