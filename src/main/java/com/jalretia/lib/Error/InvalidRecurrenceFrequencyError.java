/*
 * Raised with the INVALID_RECURRENCE_FREQUENCE code and carries no details.
 */
package com.jalretia.lib.Error;

public class InvalidRecurrenceFrequencyError extends ZxError {
    public InvalidRecurrenceFrequencyError() {
        super(ErrorCodes.INVALID_RECURRENCE_FREQUENCE);
    }
}
