/*
 * Error raised when the HSM configuration cannot be loaded; it has no details.
 */
package com.jalretia.lib.Error;

public class UnableToLoadHSMConfigurationError extends ZxError {
    public UnableToLoadHSMConfigurationError(){
        super(ErrorCodes.UNABLE_TO_LOAD_HSM_CONFIGURATION);
    }
}
