/*
 * Reports an unparsable date string and keeps it as the "dateStr" detail.
 */
package com.jalretia.lib.Error;

public class InvalidDateFormatError extends ZxError {
    public InvalidDateFormatError(String date) {
        super(ErrorCodes.INVALID_DATE_FORMAT);
        setDetail("dateStr", date);
    }
}
