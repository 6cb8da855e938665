/*
 * Property-value error for INVALID_HOUR that passes ERROR severity straight to the parent
 * constructor.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class InvalidHourError extends InvalidValueForPropertyError {
    public InvalidHourError() {
        super(SeverityLevel.ERROR, ErrorCodes.INVALID_HOUR);
    }
}
