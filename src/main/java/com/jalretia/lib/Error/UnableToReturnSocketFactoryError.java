/*
 * Error raised when no socket factory can be returned; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToReturnSocketFactoryError extends ZxError {
    public UnableToReturnSocketFactoryError(){
        super(ErrorCodes.UNABLE_TO_RETURN_SOCKET_FACTORY);
    }
}
