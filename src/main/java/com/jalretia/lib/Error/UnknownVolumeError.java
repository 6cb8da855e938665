/*
 * Error for an unknown volume, storing the volume under detail "volume".
 */
package com.jalretia.lib.Error;

public class UnknownVolumeError extends ZxError {
    public UnknownVolumeError(String volume) {
        super( ErrorCodes.UNKNOWN_VOLUME );
        setDetail("volume", volume);
    }
}
