/*
 * Signals a temporary item that could not be created; it carries only its code.
 */
package com.jalretia.lib.Error;

public class UnableToCreateTempItemError extends ZxError {
    public UnableToCreateTempItemError() {
        super(ErrorCodes.UNABLE_TO_CREATE_TEMP_ITEM);
    }
}
