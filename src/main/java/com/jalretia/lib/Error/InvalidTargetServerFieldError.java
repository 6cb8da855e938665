/*
 * PAPI request error that always uses the INVALID_TARGET_SERVER_FIELD code.
 */
package com.jalretia.lib.Error;

public class InvalidTargetServerFieldError extends InvalidPAPIRequest {
    public InvalidTargetServerFieldError() {
        super(ErrorCodes.INVALID_TARGET_SERVER_FIELD);
    }
}
