/*
 * Error with the fixed CONFIRM_NOT_TRUE code and no details.
 */
package com.jalretia.lib.Error;

public class ConfirmParameterNotTrueError extends ZxError {
    public ConfirmParameterNotTrueError() {
        super(ErrorCodes.CONFIRM_NOT_TRUE);
    }
}
