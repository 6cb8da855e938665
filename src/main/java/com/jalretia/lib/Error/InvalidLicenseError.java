/*
 * License error for INVALID_LICENSE that records the reason as "cause"; it gets CRITICAL severity
 * through LicenseError.
 */
package com.jalretia.lib.Error;

public class InvalidLicenseError extends LicenseError {
    public InvalidLicenseError(String cause) {
        super(ErrorCodes.INVALID_LICENSE);
        setDetail("cause", cause);
    }
}
