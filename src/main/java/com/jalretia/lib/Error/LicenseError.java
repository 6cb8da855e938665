/*
 * Parent of the license errors; both constructors give the error CRITICAL severity.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class LicenseError extends ZxError {
    /**
     * Reads only error.getCode() from the given error, so a null argument throws
     * NullPointerException.
     */
    public LicenseError(ZxError error) {
        super(SeverityLevel.CRITICAL, error.getCode());
    }

    /**
     * Sets severity after super, which replaces any level the parent constructor applied.
     */
    public LicenseError(ErrorCode errorCode) {
        super(errorCode);
        setSeverity(SeverityLevel.CRITICAL);
    }
}
