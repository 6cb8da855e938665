/*
 * Error for a sync state that cannot be found, recording the sync key under "synckey".
 */
package com.jalretia.lib.Error;

public class UnableToFindSyncState extends ZxError {
    public UnableToFindSyncState(String syncKey){
        super(ErrorCodes.UNABLE_TO_FIND_SYNCSTATE);
        setDetail("synckey", syncKey);
    }
}
