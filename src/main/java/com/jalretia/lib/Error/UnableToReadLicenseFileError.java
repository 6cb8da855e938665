/*
 * License error for an unreadable license file. It raises the severity to CRITICAL after the
 * parent constructor runs.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class UnableToReadLicenseFileError extends LicenseError {
    public UnableToReadLicenseFileError() {
        super(ErrorCodes.UNABLE_TO_READ_LICENSE_FILE);
        this.setSeverity(SeverityLevel.CRITICAL);
    }
}
