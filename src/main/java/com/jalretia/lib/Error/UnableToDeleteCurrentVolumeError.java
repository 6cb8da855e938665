/*
 * Error that names a volume which could not be deleted because it is the current volume.
 */
package com.jalretia.lib.Error;

public class UnableToDeleteCurrentVolumeError extends ZxError {
    public UnableToDeleteCurrentVolumeError(String name) {
        super(ErrorCodes.UNABLE_TO_DELETE_CURRENT_VOLUME);
        setDetail("name",name);
    }
}
