/*
 * Error for a handler that cannot be found; it stores the given text under the "name" key.
 */
package com.jalretia.lib.Error;

public class UnableToFindHandlerError extends ZxError {
    public UnableToFindHandlerError(String details) {
        super(ErrorCodes.UNABLE_TO_FIND_HANDLER);
        setDetail("name",details);
    }
}
