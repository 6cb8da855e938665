/*
 * Signals a failed change of device status in the database; it carries only its error code and no
 * details.
 */
package com.jalretia.lib.Error;

public class UnableToChangeDeviceStatusOnDBError extends ZxError {
    public UnableToChangeDeviceStatusOnDBError() {
        super(ErrorCodes.UNABLE_TO_CHANGE_DEVICE_STATUS_ON_DB);
    }
}
