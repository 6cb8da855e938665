/*
 * Error with the UNABLE_TO_UPDATE_VOLUME code that records the affected volume as a detail.
 */
package com.jalretia.lib.Error;

public class UnableToUpdateVolumeError extends ZxError {
    public UnableToUpdateVolumeError(String volume) {
        super( ErrorCodes.UNABLE_TO_UPDATE_VOLUME );
        setDetail("volume", volume );
    }
}
