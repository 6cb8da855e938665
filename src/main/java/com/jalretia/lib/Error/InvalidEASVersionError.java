package com.jalretia.lib.Error;

import java.util.List;

public class InvalidEASVersionError extends ZxError {
    /**
     * Initializes InvalidEASVersionError, attaching two details about the error that occurred:
     * - the *invalid* version that caused this error;
     * - the list of *valid* versions.
     * @param invalidVersion String for the version that caused this error
     * @param validVersions String list of all the valid versions
     */
    public InvalidEASVersionError(String invalidVersion, List<String> validVersions) {
        super(ErrorCodes.INVALID_EAS_VERSION);
        setDetail("version", invalidVersion);
        // The detail keys are "version" and "valid". InvalidEasVersionPropertyError uses the same
        // keys and code under a different parent type.
        setDetail("valid", validVersions);
    }
}
