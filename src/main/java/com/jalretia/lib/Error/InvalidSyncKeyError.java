/*
 * Reports an invalid sync key and keeps it as the "key" detail.
 */
package com.jalretia.lib.Error;

public class InvalidSyncKeyError extends ZxError {
    public InvalidSyncKeyError(String key) {
        super(ErrorCodes.INVALID_SYNC_KEY);
        setDetail("key", key);
    }
}
