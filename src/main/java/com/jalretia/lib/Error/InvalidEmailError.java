/*
 * Property-value error for INVALID_EMAIL that records the faulty part, then raises severity to
 * ERROR once the parent constructor has run.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class InvalidEmailError extends InvalidValueForPropertyError {
    public InvalidEmailError(String part) {
        super(ErrorCodes.INVALID_EMAIL);
        setDetail("part", part);
        setSeverity(SeverityLevel.ERROR);
    }
}
