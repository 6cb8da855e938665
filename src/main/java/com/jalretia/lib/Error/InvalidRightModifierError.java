/*
 * Reports an invalid right modifier and keeps it as the "modifier" detail.
 */
package com.jalretia.lib.Error;

public class InvalidRightModifierError extends ZxError {
    public InvalidRightModifierError(String modifier) {
        super(ErrorCodes.INVALID_RIGHT_MODIFIER);
        setDetail("modifier", modifier);
    }
}
