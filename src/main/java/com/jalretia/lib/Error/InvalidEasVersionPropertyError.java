/*
 * Property-value error that reuses the INVALID_EAS_VERSION code and records the rejected version
 * under "version" and the list of accepted versions under "valid".
 */
package com.jalretia.lib.Error;

import java.util.List;

public class InvalidEasVersionPropertyError extends InvalidValueForPropertyError {

    public InvalidEasVersionPropertyError(String invalidVersion, List<String> validVersions) {
        super(ErrorCodes.INVALID_EAS_VERSION);
        setDetail("version", invalidVersion);
        setDetail("valid", validVersions);
    }
}
