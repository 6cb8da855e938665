/*
 * Signals a device that could not be deleted from the system; it carries only its code.
 */
package com.jalretia.lib.Error;

public class UnableToDeleteDeviceFromSystemError extends ZxError {
    public UnableToDeleteDeviceFromSystemError() {
        super(ErrorCodes.UNABLE_TO_DELETE_DEVICE_FROM_SYSTEM);
    }
}
