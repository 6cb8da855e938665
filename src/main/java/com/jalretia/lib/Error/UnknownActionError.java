/*
 * Error for an unrecognised action, storing the action under detail "action".
 */
package com.jalretia.lib.Error;

public class UnknownActionError extends ZxError {
    public UnknownActionError(String action) {
        super( ErrorCodes.UNKNOWN_ACTION );
        setDetail("action",action);
    }
}
