/*
 * Reports an unparsable size string under INVALID_SIZE_STRING and keeps it as "sizeStr".
 */
package com.jalretia.lib.Error;

public class InvalidSizeFormatError extends ZxError {
    public InvalidSizeFormatError(String error) {
        super(ErrorCodes.INVALID_SIZE_STRING);
        setDetail("sizeStr", error);
    }
}
