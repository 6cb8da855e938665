/*
 * Raised with the INVALID_CALENDAR code and carries no details.
 */
package com.jalretia.lib.Error;

public class InvalidCalendarError extends ZxError {
    public InvalidCalendarError() {
        super(ErrorCodes.INVALID_CALENDAR);
    }
}
