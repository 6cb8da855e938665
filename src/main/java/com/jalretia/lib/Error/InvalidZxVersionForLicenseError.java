/*
 * License error for INVALID_ZX_VERSION_FOR_LICENSE that records the current and required version
 * strings under matching keys; it gets CRITICAL severity through LicenseError.
 */
package com.jalretia.lib.Error;

public class InvalidZxVersionForLicenseError extends LicenseError {
    public InvalidZxVersionForLicenseError(String currentVersion, String requiredVersion) {
        super(ErrorCodes.INVALID_ZX_VERSION_FOR_LICENSE);
        setDetail("currentVersion", currentVersion);
        setDetail("requiredVersion", requiredVersion);
    }
}
