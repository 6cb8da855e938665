/*
 * Wraps an unexpected exception under the UNKNOWN_EXCEPTION code, storing its toString() text as
 * the "exception" detail, or an empty string when no exception is given.
 */
package com.jalretia.lib.Error;

public class UnknownException extends ZxError {
    public UnknownException() {
        super(ErrorCodes.UNKNOWN_EXCEPTION);
        setDetail("exception", "");
    }

    public UnknownException(Exception e) {
        super(ErrorCodes.UNKNOWN_EXCEPTION);
        setDetail("exception", e.toString());
    }

    public UnknownException(Throwable e) {
        super(ErrorCodes.UNKNOWN_EXCEPTION);
        setDetail("exception", e.toString());
    }
}
