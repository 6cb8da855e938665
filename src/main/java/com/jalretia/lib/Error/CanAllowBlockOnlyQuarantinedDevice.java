/*
 * Error with the DEVICE_NOT_QUARANTINED code, recording the device id and the requested action as
 * details.
 */
package com.jalretia.lib.Error;

public class CanAllowBlockOnlyQuarantinedDevice extends ZxError
{

    public CanAllowBlockOnlyQuarantinedDevice(String deviceId, String action)
    {
        super(ErrorCodes.DEVICE_NOT_QUARANTINED);
        setDetail("deviceId", deviceId);
        setDetail("action", action);
    }

}
