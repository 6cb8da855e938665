/*
 * Error raised with the UNABLE_TO_SYNC_ITEM code and no detail fields.
 */
package com.jalretia.lib.Error;

public class UnableToSyncItemError extends ZxError {
    public UnableToSyncItemError() {
        super( ErrorCodes.UNABLE_TO_SYNC_ITEM );
    }
}
