/*
 * Parent of the property-value errors: it either stores a plain value/key pair under
 * INVALID_VALUE_FOR_PROPERTY or uses a code chosen by the subclass, with optional severity.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class InvalidValueForPropertyError extends ZxError {

    public InvalidValueForPropertyError(String value, String key) {
        super(ErrorCodes.INVALID_VALUE_FOR_PROPERTY);
        setDetail("value", value);
        setDetail("key", key);
    }

    public InvalidValueForPropertyError(ErrorCode errorCode) {
        super(errorCode);
    }

    /**
     * InvalidHourError and InvalidSeverityLevelError use this form to fix severity when the error
     * is built.
     */
    public InvalidValueForPropertyError(SeverityLevel level, ErrorCode errorCode) {
        super(level, errorCode);
    }


}
