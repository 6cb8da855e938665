/*
 * Sync-object error for INVALID_SERVER_ID that stores the rejected id under "serverID".
 */
package com.jalretia.lib.Error;

public class InvalidServerIdError extends InvalidSyncObjectError {
    public InvalidServerIdError(String serverID) {
        super(ErrorCodes.INVALID_SERVER_ID);
        setDetail("serverID", serverID);
    }
}
