/*
 * Error for an unknown device, storing its id under detail "deviceId".
 */
package com.jalretia.lib.Error;

public class UnknownDeviceError extends ZxError {
    public UnknownDeviceError(String deviceId) {
        super( ErrorCodes.UNKNOWN_DEVICE );
        setDetail("deviceId", deviceId);
    }
}
