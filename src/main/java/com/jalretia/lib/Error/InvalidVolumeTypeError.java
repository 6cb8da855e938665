/*
 * Reports an invalid volume type through INVALID_VOLUME_TYPE; both constructors build the same
 * error.
 */
package com.jalretia.lib.Error;

public class InvalidVolumeTypeError extends ZxError {
    public InvalidVolumeTypeError() {
        super(ErrorCodes.INVALID_VOLUME_TYPE);
    }

    public InvalidVolumeTypeError(String volumeID) {
        super(ErrorCodes.INVALID_VOLUME_TYPE);
    }
}
