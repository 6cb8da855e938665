/*
 * Property-value error for INVALID_SEVERITY_LEVEL, built with ERROR severity through the parent's
 * severity-taking constructor.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class InvalidSeverityLevelError extends InvalidValueForPropertyError{
    public InvalidSeverityLevelError() {
        super(SeverityLevel.ERROR, ErrorCodes.INVALID_SEVERITY_LEVEL);
    }
}
