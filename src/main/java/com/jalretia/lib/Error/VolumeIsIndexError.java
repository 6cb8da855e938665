/*
 * Error with the VOLUME_IS_INDEX code, storing the volume under "volume".
 */
package com.jalretia.lib.Error;

public class VolumeIsIndexError extends ZxError {
    public VolumeIsIndexError(String volume) {
        super( ErrorCodes.VOLUME_IS_INDEX );
        setDetail("volume", volume);
    }
}
