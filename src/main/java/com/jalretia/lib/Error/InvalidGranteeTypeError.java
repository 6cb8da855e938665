/*
 * Reports an unknown grantee type and keeps it as the "type" detail.
 */
package com.jalretia.lib.Error;

public class InvalidGranteeTypeError extends ZxError {
    public InvalidGranteeTypeError(String type) {
        super(ErrorCodes.INVALID_GRANTEE_TYPE);
        setDetail("type", type);
    }
}
