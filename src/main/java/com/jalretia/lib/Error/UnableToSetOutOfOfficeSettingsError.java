/*
 * Error raised when out-of-office settings cannot be set; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToSetOutOfOfficeSettingsError extends ZxError {
    public UnableToSetOutOfOfficeSettingsError(){
        super(ErrorCodes.UNABLE_TO_SET_OUT_OF_OFFICE_SETTINGS);
    }
}
