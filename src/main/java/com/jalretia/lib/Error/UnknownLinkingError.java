/*
 * Error carrying the UNKNOWN_LINKING_ERROR code and no details.
 */
package com.jalretia.lib.Error;

public class UnknownLinkingError extends ZxError {
    public UnknownLinkingError() {
        super( ErrorCodes.UNKNOWN_LINKING_ERROR );
    }
}
