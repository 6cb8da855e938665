/*
 * Error raised when the shared-folder sync attribute cannot be set; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToSetSyncSharedFolderAttributeError extends ZxError {
    public UnableToSetSyncSharedFolderAttributeError(){
        super(ErrorCodes.UNABLE_TO_SET_SHARED_SYNC_ATTRIBUTE);
    }
}
