/*
 * Error that defaults to the WRONG_HOST code; a second constructor accepts any other code.
 */
package com.jalretia.lib.Error;

public class WrongHostError extends ZxError {
    public WrongHostError() {
        super( ErrorCodes.WRONG_HOST );
    }

    public WrongHostError( ErrorCode errorCode)
    {
        super( errorCode );
    }
}
