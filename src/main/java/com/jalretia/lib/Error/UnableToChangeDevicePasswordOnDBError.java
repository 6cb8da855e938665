/*
 * Signals a failed change of a device password in the database; it carries only its error code and
 * no details.
 */
package com.jalretia.lib.Error;

public class UnableToChangeDevicePasswordOnDBError extends ZxError {
    public UnableToChangeDevicePasswordOnDBError() {
        super(ErrorCodes.UNABLE_TO_CHANGE_DEVICE_PASSWORD_ON_DB);
    }
}
