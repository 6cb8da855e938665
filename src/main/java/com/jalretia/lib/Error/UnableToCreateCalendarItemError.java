/*
 * Signals a calendar item that could not be created; it carries only its code.
 */
package com.jalretia.lib.Error;

public class UnableToCreateCalendarItemError extends ZxError {
    public UnableToCreateCalendarItemError() {
        super(ErrorCodes.UNABLE_TO_CREATE_CALENDAR_ITEM);
    }
}
