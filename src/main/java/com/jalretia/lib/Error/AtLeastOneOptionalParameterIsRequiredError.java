/*
 * Invalid-syntax error with a fixed code and no details, stating that at least one optional
 * parameter must be given.
 */
package com.jalretia.lib.Error;

public class AtLeastOneOptionalParameterIsRequiredError extends InvalidSyntaxError
{
    public AtLeastOneOptionalParameterIsRequiredError()
    {
        super(ErrorCodes.AT_LEAST_ONE_OPTIONAL_PARAMETER_MUST_BE_SPECIFIED);
    }
}
