/*
 * Configuration error with a fixed code, rejecting a threshold given without infrequent access.
 */
package com.jalretia.lib.Error;

public class CannotSpecifyThresholdWithoutInfrequentAccessError extends ZxError
{

    public CannotSpecifyThresholdWithoutInfrequentAccessError()
    {
        super(ErrorCodes.INVALID_CONFIGURATION_THRESHOLD_AND_NOT_INFREQUENT_ACCESS);
    }

}
