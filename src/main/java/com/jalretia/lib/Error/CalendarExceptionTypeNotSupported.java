/*
 * Error with the CALENDAR_EXCEPTION_TYPE_NOT_SUPPORTED code, recording the unsupported numeric
 * type as the "type" detail.
 */
package com.jalretia.lib.Error;

public class CalendarExceptionTypeNotSupported extends ZxError
{

    public CalendarExceptionTypeNotSupported(int type)
    {
        super(ErrorCodes.CALENDAR_EXCEPTION_TYPE_NOT_SUPPORTED);
        setDetail("type", type);
    }

}
