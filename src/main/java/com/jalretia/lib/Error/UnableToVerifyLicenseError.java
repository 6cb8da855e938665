/*
 * License error carrying the UNABLE_TO_VERIFY_LICENSE code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToVerifyLicenseError extends LicenseError {
    public UnableToVerifyLicenseError() {
        super( ErrorCodes.UNABLE_TO_VERIFY_LICENSE );
    }
}
