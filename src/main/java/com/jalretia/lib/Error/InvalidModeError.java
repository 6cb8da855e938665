/*
 * Reports an invalid mode and keeps it as the "mode" detail.
 */
package com.jalretia.lib.Error;

public class InvalidModeError extends ZxError {
    public InvalidModeError(String mode) {
        super(ErrorCodes.INVALID_MODE);
        setDetail("mode", mode);
    }
}
