/*
 * Error that names a volume which could not be deleted.
 */
package com.jalretia.lib.Error;

public class UnableToDeleteVolumeError extends ZxError {
    public UnableToDeleteVolumeError(String name) {
        super(ErrorCodes.UNABLE_TO_DELETE_VOLUME);
        setDetail("name",name);
    }
}
