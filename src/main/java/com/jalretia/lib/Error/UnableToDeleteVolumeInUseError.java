/*
 * Error that names a volume which could not be deleted because it is in use.
 */
package com.jalretia.lib.Error;

public class UnableToDeleteVolumeInUseError extends ZxError {
    public UnableToDeleteVolumeInUseError(String name) {
        super(ErrorCodes.UNABLE_TO_DELETE_VOLUME_IN_USE);
        setDetail("name",name);
    }
}
