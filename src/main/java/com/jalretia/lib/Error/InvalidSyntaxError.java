/*
 * Parent of syntax errors such as InvalidDateError; the subclass supplies the code.
 */
package com.jalretia.lib.Error;

public class InvalidSyntaxError extends ZxError {
    public InvalidSyntaxError(ErrorCode code) {
        super(code);
    }
}
