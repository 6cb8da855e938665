/*
 * Sync-object error for INVALID_SYNC_DATE that records the rejected arguments and a details text.
 */
package com.jalretia.lib.Error;

public class InvalidSyncDateError extends InvalidSyncObjectError {
    public InvalidSyncDateError(String args, String details) {
        super(ErrorCodes.INVALID_SYNC_DATE);
        setDetail("args", args);
        setDetail("details", details);
    }

    /**
     * Passes empty details, so both the "args" and "details" keys are set.
     */
    public InvalidSyncDateError(String args) {
        this(args, "");
    }
}
