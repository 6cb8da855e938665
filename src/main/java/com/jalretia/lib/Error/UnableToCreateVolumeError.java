/*
 * Error for a volume that could not be created; it records the details the caller supplies.
 */
package com.jalretia.lib.Error;

public class UnableToCreateVolumeError extends ZxError {
    public UnableToCreateVolumeError(String details) {
        super(ErrorCodes.UNABLE_TO_CREATE_VOLUME);
        setDetail("details",details);
    }
}
