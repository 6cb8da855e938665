/*
 * Reports a value that the enum does not accept, recording the enum name under "enum" and the
 * value under "value".
 */
package com.jalretia.lib.Error;

public class InvalidValueForEnumError extends ZxError {
    public InvalidValueForEnumError(String _enum, String value) {
        super(ErrorCodes.INVALID_VALUE_FOR_ENUM);
        setDetail("enum", _enum);
        setDetail("value", value);
    }
}
