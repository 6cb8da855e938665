/*
 * Error with the fixed CANNOT_RETRIEVE_OPERATION_NAME code and no details.
 */
package com.jalretia.lib.Error;

public class CannotRetrieveOperationNameError extends ZxError
{
    public CannotRetrieveOperationNameError()
    {
        super(ErrorCodes.CANNOT_RETRIEVE_OPERATION_NAME);
    }
}
