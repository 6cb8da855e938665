/*
 * Signals a failed update of device information in the database; it carries only its error code
 * and no details.
 */
package com.jalretia.lib.Error;

public class UnableToChangeDeviceInfosOnDBError extends ZxError {
    public UnableToChangeDeviceInfosOnDBError() {
        super(ErrorCodes.UNABLE_TO_CHANGE_DEVICE_INFOS_ON_DB);
    }
}
