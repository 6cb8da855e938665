/*
 * Error for a failed deployment of the drive zimlet; it records the details the caller supplies.
 */
package com.jalretia.lib.Error;

public class UnableToDeployDriveZimletError  extends ZxError {
    public UnableToDeployDriveZimletError(String details) {
        super(ErrorCodes.UNABLE_TO_DEPLOY_DRIVE_ZIMLET);
        setDetail("details",details);
    }
}
