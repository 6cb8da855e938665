package com.jalretia.lib.Error;

/**
 * An error that is thrown whenever a server configuration is invalid.
 */
public class InvalidServerConfigError extends OperationBlockingError {
    /**
     * Only the code is set; no detail names the invalid setting.
     */
    public InvalidServerConfigError() {
        super(ErrorCodes.INVALID_SERVER_CONFIG);
    }
}
