/*
 * Failure to communicate with a server, built as an InvalidPacketError with either a default code
 * or one the caller supplies.
 */
package com.jalretia.lib.Error;

public class UnableToCommunicateWithServerError extends InvalidPacketError {
    public UnableToCommunicateWithServerError() {
        super(ErrorCodes.UNABLE_TO_COMMUNICATE_WITH_SERVER);
    }

    /**
     * Lets callers or subclasses reuse this type under a different error code.
     */
    public UnableToCommunicateWithServerError(ErrorCode errorCode) {
        super(errorCode);
    }
}
