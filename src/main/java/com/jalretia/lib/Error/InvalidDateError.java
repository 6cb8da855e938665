/*
 * Syntax error for INVALID_DATE that records the rejected arguments and a details text.
 */
package com.jalretia.lib.Error;

public class InvalidDateError extends InvalidSyntaxError {
    public InvalidDateError(String args, String details) {
        super(ErrorCodes.INVALID_DATE);
        setDetail("args", args);
        setDetail("details", details);
    }

    /**
     * Passes empty details, so the "details" key is still set.
     */
    public InvalidDateError(String args) {
        this(args, "");
    }
}
