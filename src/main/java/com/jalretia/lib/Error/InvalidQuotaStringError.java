/*
 * Raised with the INVALID_QUOTA_STRING code and carries no details.
 */
package com.jalretia.lib.Error;

public class InvalidQuotaStringError extends ZxError {
    public InvalidQuotaStringError() {
        super(ErrorCodes.INVALID_QUOTA_STRING);
    }
}
