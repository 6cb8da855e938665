/*
 * Error carrying the UNKNOWN_ERROR_GETTING_RAW_DATA code and no details.
 */
package com.jalretia.lib.Error;

public class UnknownGettingRawDataError extends ZxError {
    public UnknownGettingRawDataError() {
        super( ErrorCodes.UNKNOWN_ERROR_GETTING_RAW_DATA );
    }
}
