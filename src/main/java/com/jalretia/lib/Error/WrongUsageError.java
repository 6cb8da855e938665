/*
 * Error for misuse, carrying a free-text message under detail "message".
 */
package com.jalretia.lib.Error;

public class WrongUsageError extends ZxError {
    public WrongUsageError(String message) {
        super( ErrorCodes.WRONG_USAGE );
        setDetail( "message", message );
    }
}
