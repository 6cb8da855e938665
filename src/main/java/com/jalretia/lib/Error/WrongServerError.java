/*
 * Error that defaults to the WRONG_SERVER code; a second constructor takes any other error code
 * instead.
 */
package com.jalretia.lib.Error;

public class WrongServerError extends ZxError {
    public WrongServerError() {
        super( ErrorCodes.WRONG_SERVER );
    }

    public WrongServerError( ErrorCode errorCode )
    {
        super( errorCode );
    }
}
