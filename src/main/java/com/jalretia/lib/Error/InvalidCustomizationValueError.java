/*
 * Raised with the INVALID_CUSTOMIZATION_VALUE code and carries no details.
 */
package com.jalretia.lib.Error;

public class InvalidCustomizationValueError extends ZxError {
    public InvalidCustomizationValueError() {
        super(ErrorCodes.INVALID_CUSTOMIZATION_VALUE);
    }
}
