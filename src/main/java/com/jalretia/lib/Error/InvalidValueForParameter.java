/*
 * Reports a bad parameter value and records the given action string as "action".
 */
package com.jalretia.lib.Error;

public class InvalidValueForParameter extends ZxError {
    public InvalidValueForParameter(String action) {
        super(ErrorCodes.INVALID_VALUE_FOR_PARAMETER);
        setDetail("action", action);
    }
}
