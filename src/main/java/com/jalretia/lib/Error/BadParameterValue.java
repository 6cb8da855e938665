/*
 * Error with the BAD_PARAMETER_VALUE code, recording the parameter's name and the rejected value
 * as details.
 */
package com.jalretia.lib.Error;

public class BadParameterValue extends ZxError
{
    public BadParameterValue(String parameterName, String value) {
        super(ErrorCodes.BAD_PARAMETER_VALUE);
        this.setDetail("parameter", parameterName);
        this.setDetail("value", value);
    }
}
