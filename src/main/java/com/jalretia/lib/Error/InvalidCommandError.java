/*
 * Reports a rejected command and keeps its text as the "command" detail.
 */
package com.jalretia.lib.Error;

public class InvalidCommandError extends ZxError {
    public InvalidCommandError(String command) {
        super(ErrorCodes.INVALID_COMMAND);
        setDetail("command", command);
    }

    /**
     * Records the same detail but uses an error code chosen by the caller.
     */
    public InvalidCommandError(ErrorCode code, String command) {
        super(code);
        setDetail("command", command);
    }
}
