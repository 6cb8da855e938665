/*
 * Parent of the sync errors; with no argument it uses INVALID_SYNC_OBJECT, otherwise it uses the
 * code it is given.
 */
package com.jalretia.lib.Error;

public class InvalidSyncObjectError extends ZxError {
    public InvalidSyncObjectError() {
        super(ErrorCodes.INVALID_SYNC_OBJECT);
    }

    public InvalidSyncObjectError(ErrorCode error) {
        super(error);
    }
}
