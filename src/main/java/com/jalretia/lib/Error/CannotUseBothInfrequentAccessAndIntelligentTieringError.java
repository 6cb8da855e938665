/*
 * Configuration error with a fixed code and no details, rejecting infrequent access and
 * intelligent tiering used together.
 */
package com.jalretia.lib.Error;

public class CannotUseBothInfrequentAccessAndIntelligentTieringError extends ZxError
{
    public CannotUseBothInfrequentAccessAndIntelligentTieringError()
    {
        super(ErrorCodes.INVALID_CONFIGURATION_BOTH_INFREQUENT_ACCESS_AND_INTELLIGENT_TIRING);
    }

}
