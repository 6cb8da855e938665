/*
 * Raised with the INVALID_CUSTOM_POLICY code and carries no details.
 */
package com.jalretia.lib.Error;

public class InvalidCustomPolicyError extends ZxError {
    public InvalidCustomPolicyError() {
        super(ErrorCodes.INVALID_CUSTOM_POLICY);
    }
}
