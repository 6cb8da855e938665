/*
 * Carries the SERVICE_EXCEPTION code and no details.
 */
package com.jalretia.lib.Error;

public class LegacyServiceException extends ZxError {
    public LegacyServiceException() {
        super(ErrorCodes.SERVICE_EXCEPTION);
    }
}
