/*
 * Error for a failure to enable or disable COS backup; it records the details the caller supplies.
 */
package com.jalretia.lib.Error;

public class UnableToEnableDisableCOSBackupError extends ZxError {
    public UnableToEnableDisableCOSBackupError(String details) {
        super(ErrorCodes.UNABLE_TO_ENABLE_DISABLE_COS_BACKUP);
        setDetail("details",details);
    }
}
