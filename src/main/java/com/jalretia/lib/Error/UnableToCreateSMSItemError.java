/*
 * Signals an SMS item that could not be created; it carries only its code.
 */
package com.jalretia.lib.Error;

public class UnableToCreateSMSItemError extends ZxError {
    public UnableToCreateSMSItemError() {
        super(ErrorCodes.UNABLE_TO_CREATE_SMS_ITEM);
    }
}
