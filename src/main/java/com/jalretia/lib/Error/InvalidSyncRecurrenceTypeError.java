/*
 * Sync-object error for INVALID_RECURRENCE_TYPE whose "type" detail holds the numeric type, or an
 * empty string when the no-argument constructor is used.
 */
package com.jalretia.lib.Error;

public class InvalidSyncRecurrenceTypeError extends InvalidSyncObjectError {
    public InvalidSyncRecurrenceTypeError() {
        super(ErrorCodes.INVALID_RECURRENCE_TYPE);
        setDetail("type","");
    }

    public InvalidSyncRecurrenceTypeError(final int type) {
        super(ErrorCodes.INVALID_RECURRENCE_TYPE);
        setDetail("type",type);
    }
}
