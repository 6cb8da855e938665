/*
 * Signals a sync state that could not be decoded; it carries only its code.
 */
package com.jalretia.lib.Error;

public class UnableToDecodeSyncState extends ZxError {
    public UnableToDecodeSyncState() {
        super(ErrorCodes.UNABLE_TO_DECODE_SYNCSTATE);
    }
}
