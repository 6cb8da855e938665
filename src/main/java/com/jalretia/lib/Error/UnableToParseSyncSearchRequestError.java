/*
 * Invalid sync object error raised when a sync search request cannot be parsed.
 */
package com.jalretia.lib.Error;

public class UnableToParseSyncSearchRequestError extends InvalidSyncObjectError {
    public UnableToParseSyncSearchRequestError(){
        super(ErrorCodes.UNABLE_TO_PARSE_SEARCH_REQUEST);
    }
}
