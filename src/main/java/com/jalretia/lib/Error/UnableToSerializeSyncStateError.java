/*
 * Error for a sync state that cannot be serialized, recording the mailbox id under "mboxID".
 */
package com.jalretia.lib.Error;

public class UnableToSerializeSyncStateError extends ZxError {
    public UnableToSerializeSyncStateError(int mboxID) {
        super(ErrorCodes.UNABLE_TO_SERIALIZE_SYNC_STATE);
        setDetail("mboxID", mboxID);
    }
}
