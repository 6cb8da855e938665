/*
 * License error for a license that could not be created; it carries only its code.
 */
package com.jalretia.lib.Error;

public class UnableToCreateLicenseError extends LicenseError {
    public UnableToCreateLicenseError() {
        super(ErrorCodes.UNABLE_TO_CREATE_LICENSE);
    }
}
