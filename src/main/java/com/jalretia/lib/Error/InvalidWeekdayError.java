/*
 * Property-value error for INVALID_WEEKDAY whose severity is raised to ERROR after the parent
 * constructor runs.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class InvalidWeekdayError extends InvalidValueForPropertyError {
    public InvalidWeekdayError() {
        super(ErrorCodes.INVALID_WEEKDAY);
        setSeverity(SeverityLevel.ERROR);
    }
}
