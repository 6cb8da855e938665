/*
 * Error raised when device info cannot be saved to the database; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToSaveDeviceInfoOnDBError extends ZxError {
    public UnableToSaveDeviceInfoOnDBError(){
        super(ErrorCodes.UNABLE_TO_SAVE_DEVICE_INFO_ON_DB);
    }
}
