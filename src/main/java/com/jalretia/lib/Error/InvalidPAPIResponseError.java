/*
 * Raised with the INVALID_PAPI_RESPONSE code and carries no details.
 */
package com.jalretia.lib.Error;

public class InvalidPAPIResponseError extends ZxError {
    public InvalidPAPIResponseError() {
        super(ErrorCodes.INVALID_PAPI_RESPONSE);
    }
}
